/*
 * Encrypts and decrypts session strings with an AES-GCM key kept in the Android Keystore under a
 * fixed alias. Each result is a text envelope of version, IV and ciphertext joined by dots. Both
 * encrypt and decrypt get the key through getOrCreateSecretKey, which generates it on first use.
 * After deleteKey, the next call therefore yields a new key that cannot open earlier envelopes.
 * Key lookup, creation and deletion share one lock, so concurrent callers in this class see a
 * single key.
 */
package com.zalvafen.androidexample.data.auth

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class AndroidKeyStoreWMailSessionCipher : WMailSessionCipher {
    override fun encrypt(plainText: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey())
            // The same fixed AAD must be supplied on decrypt; if it differs, doFinal rejects the
            // authentication tag.
            updateAAD(ADDITIONAL_AUTHENTICATED_DATA)
        }
        val encrypted = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
        // The IV is read after init because the key requires randomized encryption, so the cipher
        // picks a fresh IV on every call. doFinal appends the 128-bit tag to the ciphertext.
        // URL-safe Base64 never emits a dot, so the separator stays unambiguous; for example, a
        // 12-byte IV becomes 16 characters.
        return listOf(
            ENVELOPE_VERSION,
            BASE64_ENCODER.encodeToString(cipher.iv),
            BASE64_ENCODER.encodeToString(encrypted),
        ).joinToString(ENVELOPE_SEPARATOR)
    }

    override fun decrypt(encryptedText: String): String {
        // With limit 3, any extra dots stay in the last part, which then fails Base64 decoding. A
        // wrong part count or version throws IllegalArgumentException.
        val parts = encryptedText.split(ENVELOPE_SEPARATOR, limit = ENVELOPE_PART_COUNT)
        require(parts.size == ENVELOPE_PART_COUNT && parts.first() == ENVELOPE_VERSION)

        val iv = BASE64_DECODER.decode(parts[1])
        val cipherBytes = BASE64_DECODER.decode(parts[2])
        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            init(
                Cipher.DECRYPT_MODE,
                getOrCreateSecretKey(),
                GCMParameterSpec(GCM_TAG_BIT_COUNT, iv),
            )
            updateAAD(ADDITIONAL_AUTHENTICATED_DATA)
        }
        return cipher.doFinal(cipherBytes).toString(Charsets.UTF_8)
    }

    override fun deleteKey(): Boolean = synchronized(KEYSTORE_LOCK) {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE_PROVIDER).apply {
            load(null)
        }
        if (keyStore.containsAlias(KEY_ALIAS)) {
            keyStore.deleteEntry(KEY_ALIAS)
        }
        // Returns true whenever the alias is absent afterwards, including when no key existed in
        // the first place.
        !keyStore.containsAlias(KEY_ALIAS)
    }

    private fun getOrCreateSecretKey(): SecretKey = synchronized(KEYSTORE_LOCK) {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE_PROVIDER).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey) ?: createSecretKey()
    }

    private fun createSecretKey(): SecretKey {
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE_PROVIDER)
        keyGenerator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return keyGenerator.generateKey()
    }

    companion object {
        private const val KEY_ALIAS = "wmail_business_session_aes_key_v1"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val ANDROID_KEYSTORE_PROVIDER = "AndroidKeyStore"
        private const val ENVELOPE_VERSION = "1"
        private const val ENVELOPE_SEPARATOR = "."
        private const val ENVELOPE_PART_COUNT = 3
        private const val GCM_TAG_BIT_COUNT = 128
        private val BASE64_ENCODER: Base64.Encoder = Base64.getUrlEncoder().withoutPadding()
        private val BASE64_DECODER: Base64.Decoder = Base64.getUrlDecoder()
        private val KEYSTORE_LOCK = Any()
        private val ADDITIONAL_AUTHENTICATED_DATA = "wmail-business-session-v1".toByteArray(Charsets.UTF_8)
    }
}
