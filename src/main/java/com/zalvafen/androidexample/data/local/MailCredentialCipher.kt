/*
 * Encrypts and decrypts mail credentials with one AES-256 key kept under a fixed alias in the
 * Android Keystore, created on first use. Each ciphertext is bound to its account by passing the
 * lowercased email as additional authenticated data. encrypt returns the Base64 ciphertext
 * together with the Base64 IV, and decrypt needs both back along with the same email.
 */
package com.zalvafen.androidexample.data.local

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.nio.charset.StandardCharsets
import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Encrypts mail secrets with an AndroidKeyStore AES/GCM key.
 */
class MailCredentialCipher {
    fun encrypt(
        accountEmail: String,
        credential: String
    ): EncryptedMailCredential {
        // A fresh Cipher is created for each call. The keystore supplies a random IV on init, and
        // it is read back from cipher.iv after encryption.
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        cipher.updateAAD(accountEmail.lowercase().toByteArray(StandardCharsets.UTF_8))
        val encryptedData = cipher.doFinal(credential.toByteArray(StandardCharsets.UTF_8))
        return EncryptedMailCredential(
            Base64.encodeToString(encryptedData, Base64.NO_WRAP),
            Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
        )
    }

    fun decrypt(
        accountEmail: String,
        cipherText: String,
        initializationVector: String
    ): String {
        // A blank ciphertext or IV returns an empty string instead of throwing. Malformed Base64
        // or a tag mismatch still throws.
        if (cipherText.isBlank() || initializationVector.isBlank()) return ""
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE,
            getOrCreateKey(),
            GCMParameterSpec(GCM_TAG_LENGTH_BITS, Base64.decode(initializationVector, Base64.NO_WRAP))
        )
        cipher.updateAAD(accountEmail.lowercase().toByteArray(StandardCharsets.UTF_8))
        return String(cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP)), StandardCharsets.UTF_8)
    }

    private fun getOrCreateKey(): SecretKey {
        // load(null) is needed before the AndroidKeyStore can be queried, and any existing key
        // under the alias is reused.
        val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER)
        keyGenerator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(KEY_SIZE_BITS)
                .build()
        )
        return keyGenerator.generateKey()
    }

    private companion object {
        private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
        private const val KEY_ALIAS = "email_account_credentials_v1"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        /**
         * Gives the 128-bit tag length to GCMParameterSpec when decrypting.
         */
        private const val GCM_TAG_LENGTH_BITS = 128
        private const val KEY_SIZE_BITS = 256
    }
}
