/*
 * Decrypts a versioned, Base64-encoded AES-GCM password with a key derived from the credential id,
 * then wipes the intermediate byte arrays. Malformed input or a failed authentication check ends
 * in an exception, never a null result.
 */
package com.zalvafen.androidexample.data.business.mailgate

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object WMailProtocolCredentialCipher {
    // The key is the SHA-256 of the dashless, lower-case credential id;
    // the payload is the nonce followed by the ciphertext and GCM tag.
    fun decrypt(id: String, passwordCiphertext: String): String {
        // UUID.fromString rejects a non-UUID id with IllegalArgumentException; the round trip
        // gives 32 hex characters, whose SHA-256 digest is a 32-byte AES-256 key.
        val normalizedId = UUID.fromString(id.trim()).toString().replace("-", "").lowercase(Locale.ROOT)
        val keyBytes = MessageDigest.getInstance(SHA_256).digest(normalizedId.toByteArray(StandardCharsets.UTF_8))
        var encrypted: ByteArray? = null
        var nonce: ByteArray? = null
        var plainBytes: ByteArray? = null

        try {
            if (!passwordCiphertext.startsWith(CIPHERTEXT_PREFIX)) {
                throw IllegalArgumentException("Protocol credential cipher version is invalid")
            }

            encrypted = Base64.getDecoder().decode(passwordCiphertext.removePrefix(CIPHERTEXT_PREFIX))
            // The payload must exceed 28 bytes, so at least one ciphertext byte sits between the
            // 12-byte nonce and the 16-byte tag.
            if (encrypted.size <= NONCE_LENGTH_BYTES + TAG_LENGTH_BYTES) {
                throw IllegalArgumentException("Protocol credential ciphertext is too short")
            }

            nonce = encrypted.copyOfRange(0, NONCE_LENGTH_BYTES)
            val cipher = Cipher.getInstance(AES_GCM_TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(keyBytes, AES_ALGORITHM),
                GCMParameterSpec(TAG_LENGTH_BITS, nonce)
            )

            // Decrypts everything after the nonce, ciphertext plus tag: a 40-byte payload gives 28
            // input bytes and 12 plaintext bytes once the tag verifies.
            plainBytes = cipher.doFinal(
                encrypted,
                NONCE_LENGTH_BYTES,
                encrypted.size - NONCE_LENGTH_BYTES
            )

            val password = String(plainBytes, StandardCharsets.UTF_8)
            if (password.isBlank()) {
                throw IllegalArgumentException("Protocol credential password is empty")
            }
            return password
        } finally {
            keyBytes.fill(0)
            encrypted?.fill(0)
            nonce?.fill(0)
            plainBytes?.fill(0)
        }
    }

    private const val AES_ALGORITHM = "AES"
    private const val AES_GCM_TRANSFORMATION = "AES/GCM/NoPadding"
    private const val CIPHERTEXT_PREFIX = "v1:"
    private const val SHA_256 = "SHA-256"
    private const val NONCE_LENGTH_BYTES = 12
    private const val TAG_LENGTH_BITS = 128
    private const val TAG_LENGTH_BYTES = 16
}
