/*
 * Stores a WMailSession in one preferences file as encrypted token strings plus plain expiry,
 * user, tenant and confirmation fields, tagged with a schema version. Reads reject data whose
 * version or tenant is invalid. Writes commit synchronously. Clearing hands both key deletion and
 * preference removal to WMailSessionClearCoordinator.
 */
package com.zalvafen.androidexample.data.auth

import android.content.Context

/**
 * Persists the access token and optional refresh token together in private SharedPreferences.
 *
 * Each secret is encrypted independently with the injected cipher.
 */
class EncryptedWMailSessionPreferences(
    context: Context,
    private val cipher: WMailSessionCipher = AndroidKeyStoreWMailSessionCipher(),
) : WMailSessionPersistence {
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )

    override fun readSession(): WMailSession? {
        // A missing token means no session, whatever other keys exist. A missing schema version
        // reads as 0 and fails the check with IllegalStateException.
        val encryptedToken = preferences.getString(KEY_TOKEN, null) ?: return null
        check(preferences.getInt(KEY_SCHEMA_VERSION, 0) == SCHEMA_VERSION)

        val encryptedRefreshToken = preferences.getString(KEY_REFRESH_TOKEN, null)
        val tenantId = preferences.getInt(KEY_TENANT_ID, 0)
        check(tenantId > 0)
        // Decryption failures propagate from the cipher. An absent expire or user ID reads as 0,
        // and an absent confirmation reads as true.
        return WMailSession(
            token = cipher.decrypt(encryptedToken),
            refreshToken = encryptedRefreshToken?.let(cipher::decrypt),
            expire = preferences.getInt(KEY_EXPIRE, 0),
            userId = preferences.getLong(KEY_USER_ID, 0L),
            tenantId = tenantId,
            isConfirmed = preferences.getBoolean(KEY_CONFIRMED, true),
        )
    }

    override fun writeSession(session: WMailSession) {
        require(session.tenantId > 0)
        // Both tokens are encrypted before the editor opens, so an encryption failure leaves
        // stored data untouched.
        val encryptedToken = cipher.encrypt(session.token)
        val encryptedRefreshToken = session.refreshToken?.let(cipher::encrypt)

        val committed = preferences.edit()
            .putInt(KEY_SCHEMA_VERSION, SCHEMA_VERSION)
            .putString(KEY_TOKEN, encryptedToken)
            .putInt(KEY_EXPIRE, session.expire)
            .putLong(KEY_USER_ID, session.userId)
            .putInt(KEY_TENANT_ID, session.tenantId)
            .putBoolean(KEY_CONFIRMED, session.isConfirmed)
            .apply {
                // Removing the key when there is no refresh token keeps a previous session's value
                // from being read back alongside the new token.
                if (encryptedRefreshToken == null) {
                    remove(KEY_REFRESH_TOKEN)
                } else {
                    putString(KEY_REFRESH_TOKEN, encryptedRefreshToken)
                }
            }
            .commit()

        // commit blocks and returns false if the write failed, which surfaces here as
        // IllegalStateException.
        check(committed)
    }

    override fun clearSession() {
        WMailSessionClearCoordinator.clear(
            deleteKey = cipher::deleteKey,
            removePreferences = {
                preferences.edit()
                    .remove(KEY_SCHEMA_VERSION)
                    .remove(KEY_TOKEN)
                    .remove(KEY_REFRESH_TOKEN)
                    .remove(KEY_EXPIRE)
                    .remove(KEY_USER_ID)
                    .remove(KEY_TENANT_ID)
                    .remove(KEY_CONFIRMED)
                    .commit()
            },
        )
    }

    companion object {
        private const val PREFERENCES_NAME = "wmail_business_session"
        private const val KEY_TOKEN = "encrypted_token"
        private const val KEY_REFRESH_TOKEN = "encrypted_refresh_token"
        private const val KEY_EXPIRE = "expire"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_TENANT_ID = "tenant_id"
        private const val KEY_CONFIRMED = "confirmed"
        private const val KEY_SCHEMA_VERSION = "schema_version"
        private const val SCHEMA_VERSION = 2
    }
}
