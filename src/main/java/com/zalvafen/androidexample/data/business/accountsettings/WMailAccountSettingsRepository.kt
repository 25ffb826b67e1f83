/*
 * Implements the account settings gateway by running each call on the injected IO dispatcher.
 * Every method first reads the current session and returns a local Failure without a network
 * request when the check fails. Otherwise NetworkExecutor wraps the service call and turns it into
 * an ApiResult.
 */
package com.zalvafen.androidexample.data.business.accountsettings

import com.zalvafen.androidexample.data.auth.WMailSessionStore
import com.zalvafen.androidexample.data.network.ApiResult
import com.zalvafen.androidexample.data.network.NetworkExecutor
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WMailAccountSettingsRepository(
    private val service: WMailAccountSettingsApiService,
    private val sessionStore: WMailSessionStore,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : WMailAccountSettingsGateway {
    override suspend fun refreshMailConfig(): ApiResult<TenantMailConfigModel> {
        return withContext(ioDispatcher) {
            // A missing session and a tenantId of zero or less both count as no session; the id is
            // checked here but not sent to getMailConfig.
            if ((sessionStore.currentSession()?.tenantId ?: 0) <= 0) {
                return@withContext ApiResult.Failure(CODE_NO_SESSION, "WMail tenant session is unavailable")
            }
            NetworkExecutor.executeNonNull { service.getMailConfig() }
        }
    }

    override suspend fun getSignatures(): ApiResult<List<TenantSignatureItemModel>> {
        return withContext(ioDispatcher) {
            val tenantId = sessionStore.currentSession()?.tenantId ?: 0
            if (tenantId <= 0) {
                return@withContext ApiResult.Failure(CODE_NO_SESSION, "WMail tenant session is unavailable")
            }
            // Passing the tenantId already read keeps the check and the request on the same
            // session value.
            NetworkExecutor.executeNonNull { service.getSignatures(tenantId) }
        }
    }

    override suspend fun updateAvatar(
        tenantEmailId: Long,
        avatarUrl: String,
    ): ApiResult<Unit> {
        return withContext(ioDispatcher) {
            // Only a null session fails here; tenantId is not checked.
            if (sessionStore.currentSession() == null) {
                return@withContext ApiResult.Failure(CODE_NO_SESSION, "WMail tenant session is unavailable")
            }
            // A 201-character URL or a tenantEmailId of 0 yields -2402, but a null session reports
            // -2401 first.
            if (tenantEmailId <= 0 || avatarUrl.isBlank() || avatarUrl.length > MAX_AVATAR_URL_LENGTH) {
                return@withContext ApiResult.Failure(CODE_INVALID_AVATAR_REQUEST, "WMail avatar request is invalid")
            }
            NetworkExecutor.executeUnit {
                service.updateAvatar(
                    UpdateAvatarRequest(
                        tenantEmailId = tenantEmailId,
                        avatarUrl = avatarUrl,
                    ),
                )
            }
        }
    }

    companion object {
        /**
         * Both codes are negative and mark failures raised before any request is sent.
         */
        const val CODE_NO_SESSION = -2401
        const val CODE_INVALID_AVATAR_REQUEST = -2402
        private const val MAX_AVATAR_URL_LENGTH = 200
    }
}
