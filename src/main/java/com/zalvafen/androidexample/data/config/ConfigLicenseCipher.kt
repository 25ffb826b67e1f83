/*
 * Encrypts a string with AES in ECB mode with PKCS5 padding and returns the ciphertext as standard
 * Base64.
 */
package com.zalvafen.androidexample.data.config

import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

internal object ConfigLicenseCipher {
    private const val TRANSFORMATION = "AES/ECB/PKCS5Padding"
    private const val AES_ALGORITHM = "AES"
    private const val AES_KEY_BYTE_COUNT = 16

    fun encrypt(plainText: String, key: String): String {
        // The key's UTF-8 bytes are cut or zero-padded to 16 bytes. A 20-byte key keeps its first
        // 16 bytes, and a 10-byte key gets six zero bytes appended.
        val aesKey = key
            .toByteArray(Charsets.UTF_8)
            .copyOf(AES_KEY_BYTE_COUNT)
        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(aesKey, AES_ALGORITHM))
        }
        return Base64.getEncoder().encodeToString(cipher.doFinal(plainText.toByteArray(Charsets.UTF_8)))
    }
}
