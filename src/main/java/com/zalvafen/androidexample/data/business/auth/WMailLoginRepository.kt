/*
 * Turns the auth service's email, phone, tenant and account calls into ApiResult values, and runs
 * each method body on the injected dispatcher. Most methods trim their strings and check ids
 * before any request is sent. On bad input they return a Failure with a negative local code from
 * the companion object. Requests go through NetworkExecutor, and every call that yields a
 * WMailLoginResult ends in persistSuccessfulLogin, which checks the token, userId and tenantId
 * before writing a WMailSession to the store. For phone login, the trimmed ticket and tenant ids
 * that preAuthorizePhoneLogin returns are the inputs enterTenantEmail takes.
 */
package com.zalvafen.androidexample.data.business.auth

import com.zalvafen.androidexample.data.auth.WMailSession
import com.zalvafen.androidexample.data.auth.WMailSessionStore
import com.zalvafen.androidexample.data.network.ApiResult
import com.zalvafen.androidexample.data.network.NetworkExecutor
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every public method wraps its body in withContext(ioDispatcher), so passing a different
 * dispatcher moves all network and session-store work onto it.
 */
class WMailLoginRepository(
    private val service: WMailAuthApiService,
    private val sessionStore: WMailSessionStore,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : WMailLoginGateway {
    override suspend fun loginByEmailPassword(
        email: String,
        password: String
    ): ApiResult<WMailLoginResult> = withContext(ioDispatcher) {
        // Email login is the only path that persists with isConfirmed = false. Every other
        // persisting method uses the default of true.
        val result = NetworkExecutor.executeNonNull {
            service.loginByEmailPassword(EmailPasswordLoginRequest(email = email, password = password))
        }
        when (result) {
            is ApiResult.Failure -> result
            is ApiResult.Success -> persistSuccessfulLogin(result.data, isConfirmed = false)
        }
    }

    override suspend fun sendSmsLoginCode(
        areaCode: String,
        phoneNo: String
    ): ApiResult<Unit> = withContext(ioDispatcher) {
        // The phone fields are only trimmed, with no blank check, so empty values still reach the
        // service.
        NetworkExecutor.executeUnit {
            service.sendSmsLoginCode(
                SendSmsCodeRequest(
                    areaCode = areaCode.trim(),
                    phoneNo = phoneNo.trim()
                )
            )
        }
    }

    override suspend fun preAuthorizePhoneLogin(
        areaCode: String,
        phoneNo: String,
        code: String
    ): ApiResult<PhoneLoginChallenge> = withContext(ioDispatcher) {
        val preAuthResult = NetworkExecutor.executeNonNull {
            service.preAuthorizePhoneLogin(
                PhoneCodeLoginRequest(
                    areaCode = areaCode.trim(),
                    phoneNo = phoneNo.trim(),
                    code = code.trim()
                )
            )
        }

        when (preAuthResult) {
            is ApiResult.Failure -> preAuthResult
            is ApiResult.Success -> {
                val preAuth = preAuthResult.data
                // A null ticket becomes an empty string here, so a null, "" or "   " ticket fails
                // the same way a userId of zero or below does.
                val preAuthTicket = preAuth.preAuthTicket.orEmpty().trim()
                if (preAuthTicket.isEmpty() || preAuth.userId <= 0L) {
                    return@withContext ApiResult.Failure(
                        code = CODE_INVALID_PHONE_PRE_AUTH,
                        message = "Phone login pre-authorization response is invalid"
                    )
                }

                // This calls the public getTenantEmailList with the ticket already trimmed and
                // checked, so that method's own empty-ticket guard cannot fire on this path.
                when (val tenantResult = getTenantEmailList(preAuthTicket)) {
                    is ApiResult.Failure -> tenantResult
                    is ApiResult.Success -> {
                        // Keep enabled tenants with valid ids, one entry per tenant email.
                        val availableTenants = tenantResult.data.filter { tenant ->
                            tenant.tenantId > 0 &&
                                tenant.tenantEmailId > 0L &&
                                tenant.tenantStatus != TENANT_STATUS_DISABLED
                        }.distinctBy { tenant -> tenant.tenantEmailId }
                        // For example, entries (tenantId 1, tenantEmailId 10), (1, 10) and (2, 0)
                        // leave one tenant after the filter and distinctBy, because distinctBy
                        // keeps the first entry for id 10. If every entry is dropped, the ticket
                        // is not returned at all.
                        if (availableTenants.isEmpty()) {
                            ApiResult.Failure(
                                code = CODE_NO_AVAILABLE_TENANT,
                                message = "Phone login user has no available tenant"
                            )
                        } else {
                            // The challenge carries the trimmed ticket, which is the value
                            // enterTenantEmail expects back along with one chosen tenant's ids.
                            ApiResult.Success(
                                PhoneLoginChallenge(
                                    preAuthTicket = preAuthTicket,
                                    userId = preAuth.userId,
                                    tenants = availableTenants
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    override suspend fun enterTenantEmail(
        preAuthTicket: String,
        tenantId: Int,
        tenantEmailId: Long
    ): ApiResult<WMailLoginResult> = withContext(ioDispatcher) {
        // The ticket is trimmed and checked again because callers may pass a raw value instead of
        // the one from PhoneLoginChallenge.
        val normalizedTicket = preAuthTicket.trim()
        if (normalizedTicket.isEmpty() || tenantId <= 0 || tenantEmailId <= 0L) {
            return@withContext ApiResult.Failure(
                code = CODE_INVALID_TENANT_CHALLENGE,
                message = "Phone login ticket, tenantId or tenantEmailId is invalid"
            )
        }

        val result = NetworkExecutor.executeNonNull {
            service.enterTenantEmail(
                EnterTenantRequest(
                    preAuthTicket = normalizedTicket,
                    tenantId = tenantId,
                    tenantEmailId = tenantEmailId
                )
            )
        }
        // A successful tenant entry persists a session with isConfirmed left at its default of
        // true.
        when (result) {
            is ApiResult.Failure -> result
            is ApiResult.Success -> persistSuccessfulLogin(result.data)
        }
    }

    /**
     * Only preAuthorizePhoneLogin applies the disabled-status and id filter. This method returns
     * the service's list as NetworkExecutor hands it over.
     */
    override suspend fun getTenantEmailList(preAuthTicket: String): ApiResult<List<WMailLoginTenantItem>> =
        withContext(ioDispatcher) {
            val normalizedTicket = preAuthTicket.trim()
            if (normalizedTicket.isEmpty()) {
                return@withContext ApiResult.Failure(
                    code = CODE_INVALID_PHONE_PRE_AUTH,
                    message = "Phone login pre-authorization ticket is empty"
                )
            }

            NetworkExecutor.executeNonNull {
                service.getLoginTenantEmailList(normalizedTicket)
            }
        }

    override suspend fun getAccountList(): ApiResult<List<WMailAccountListItem>> = withContext(ioDispatcher) {
        // This method has no local checks and saves no session, so the result comes straight from
        // NetworkExecutor.
        NetworkExecutor.executeNonNull(service::getAccountList)
    }

    override suspend fun refreshSession(
        accessToken: String,
        refreshToken: String
    ): ApiResult<WMailLoginResult> = withContext(ioDispatcher) {
        val normalizedAccessToken = accessToken.trim()
        val normalizedRefreshToken = refreshToken.trim()
        // Both tokens must be non-blank after trimming, and only the trimmed values are sent.
        if (normalizedAccessToken.isEmpty() || normalizedRefreshToken.isEmpty()) {
            return@withContext ApiResult.Failure(
                code = CODE_INVALID_REFRESH_TOKEN,
                message = "AccessToken or refreshToken is empty"
            )
        }

        val result = NetworkExecutor.executeNonNull {
            service.refreshToken(
                RefreshTokenRequest(
                    accessToken = normalizedAccessToken,
                    refreshToken = normalizedRefreshToken
                )
            )
        }
        // For example, a response refresh token of "  " trims to empty, takeIf turns it into null,
        // and the caller's trimmed token is used instead. Because copy is used, the returned
        // Success also carries that substituted token.
        when (result) {
            is ApiResult.Failure -> result
            // Fall back to the current refresh token when the response carries none.
            is ApiResult.Success -> persistSuccessfulLogin(
                result = result.data.copy(
                    refreshToken = result.data.refreshToken?.trim()?.takeIf { it.isNotEmpty() }
                        ?: normalizedRefreshToken
                )
            )
        }
    }

    /**
     * This method and switchTenantEmail share the same checks and persistence and differ only in
     * the service endpoint they call.
     */
    override suspend fun switchToAccount(
        tenantId: Int,
        tenantEmailId: Long
    ): ApiResult<WMailLoginResult> = withContext(ioDispatcher) {
        if (tenantId <= 0 || tenantEmailId <= 0L) {
            return@withContext ApiResult.Failure(
                code = CODE_INVALID_ACCOUNT_SELECTION,
                message = "TenantId or tenantEmailId is invalid"
            )
        }

        val result = NetworkExecutor.executeNonNull {
            service.switchToAccount(
                SwitchToAccountRequest(
                    tenantId = tenantId,
                    tenantEmailId = tenantEmailId
                )
            )
        }
        when (result) {
            is ApiResult.Failure -> result
            is ApiResult.Success -> persistSuccessfulLogin(result.data)
        }
    }

    override suspend fun switchTenantEmail(
        tenantId: Int,
        tenantEmailId: Long
    ): ApiResult<WMailLoginResult> = withContext(ioDispatcher) {
        if (tenantId <= 0 || tenantEmailId <= 0L) {
            return@withContext ApiResult.Failure(
                code = CODE_INVALID_ACCOUNT_SELECTION,
                message = "TenantId or tenantEmailId is invalid"
            )
        }

        val result = NetworkExecutor.executeNonNull {
            service.switchTenantEmail(
                SwitchTenantEmailRequest(
                    tenantId = tenantId,
                    tenantEmailId = tenantEmailId
                )
            )
        }
        when (result) {
            is ApiResult.Failure -> result
            is ApiResult.Success -> persistSuccessfulLogin(result.data)
        }
    }

    override suspend fun addAccount(
        email: String,
        password: String
    ): ApiResult<WMailLoginResult> = withContext(ioDispatcher) {
        val normalizedEmail = email.trim()
        // Only the email is trimmed. The password is checked just for emptiness, so a
        // whitespace-only password is sent as it is.
        if (normalizedEmail.isEmpty() || password.isEmpty()) {
            return@withContext ApiResult.Failure(
                code = CODE_INVALID_ADD_ACCOUNT,
                message = "Email or password is empty"
            )
        }

        val result = NetworkExecutor.executeNonNull {
            service.addAccount(
                AddAccountRequest(
                    email = normalizedEmail,
                    password = password
                )
            )
        }
        when (result) {
            is ApiResult.Failure -> result
            is ApiResult.Success -> persistSuccessfulLogin(result.data)
        }
    }

    override suspend fun removeAccount(
        tenantId: Int,
        tenantEmailId: Long
    ): ApiResult<Unit> = withContext(ioDispatcher) {
        // Removing an account only calls the service. The session store is not touched, even on
        // success.
        if (tenantId <= 0 || tenantEmailId <= 0L) {
            return@withContext ApiResult.Failure(
                code = CODE_INVALID_ACCOUNT_SELECTION,
                message = "TenantId or tenantEmailId is invalid"
            )
        }

        NetworkExecutor.executeUnit {
            service.removeAccount(
                RemoveAccountRequest(
                    tenantId = tenantId,
                    tenantEmailId = tenantEmailId
                )
            )
        }
    }

    /**
     * This method is not a suspend function, so it runs inside the caller's withContext block.
     */
    private fun persistSuccessfulLogin(
        result: WMailLoginResult,
        isConfirmed: Boolean = true
    ): ApiResult<WMailLoginResult> {
        // The session stores the trimmed token, but the returned Success holds the unmodified
        // result. For example, a token of " abc " is saved as "abc" while callers still see " abc
        // ".
        val token = result.token?.trim().orEmpty()
        return if (token.isEmpty() || result.userId <= 0L || result.tenantId <= 0) {
            ApiResult.Failure(
                code = CODE_INVALID_LOGIN_RESPONSE,
                message = "Login response token, userId or tenantId is invalid"
            )
        } else {
            try {
                sessionStore.saveSession(
                    WMailSession(
                        token = token,
                        refreshToken = result.refreshToken,
                        expire = result.expire,
                        userId = result.userId,
                        tenantId = result.tenantId,
                        isConfirmed = isConfirmed
                    )
                )
                ApiResult.Success(result)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (exception: Exception) {
                // The message is empty when the exception has none, and the exception itself is
                // kept as the cause.
                ApiResult.Failure(
                    code = CODE_SESSION_SAVE_FAILED,
                    message = exception.message.orEmpty(),
                    cause = exception
                )
            }
        }
    }

    /**
     * The codes run from -2001 to -2008. TENANT_STATUS_DISABLED is used only by the tenant filter
     * in preAuthorizePhoneLogin.
     */
    companion object {
        const val CODE_INVALID_LOGIN_RESPONSE = -2001
        const val CODE_SESSION_SAVE_FAILED = -2002
        const val CODE_INVALID_PHONE_PRE_AUTH = -2003
        const val CODE_NO_AVAILABLE_TENANT = -2004
        const val CODE_INVALID_TENANT_CHALLENGE = -2005
        const val CODE_INVALID_ACCOUNT_SELECTION = -2006
        const val CODE_INVALID_REFRESH_TOKEN = -2007
        const val CODE_INVALID_ADD_ACCOUNT = -2008
        private const val TENANT_STATUS_DISABLED = 2
    }
}
