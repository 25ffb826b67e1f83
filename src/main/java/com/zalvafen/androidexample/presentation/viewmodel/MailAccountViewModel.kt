/*
 * Drives an email login screen. It checks an app-password account against the provider's IMAP
 * server and then its SMTP server, and saves and activates the account only when both checks pass.
 * Separately, it decides at startup whether a saved local or WMail session lets the user go
 * straight to the mailbox. Every outcome reaches the UI through publish, which replaces one
 * MailAccountUiState in LiveData. Each login attempt carries a number from loginGeneration, so
 * after cancelling, clearing or finishing an attempt its late callbacks do nothing, and
 * isLoginActive blocks a second attempt while one runs.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.zalvafen.Address
import com.zalvafen.AuthType
import com.zalvafen.IMAPOperation
import com.zalvafen.IMAPSession
import com.zalvafen.MailException
import com.zalvafen.OperationCallback
import com.zalvafen.SMTPOperation
import com.zalvafen.SMTPSession
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.data.business.BusinessComponent
import com.zalvafen.androidexample.data.business.auth.WMailLoginGateway
import com.zalvafen.androidexample.data.business.mailgate.WMailMailGateGateway
import com.zalvafen.androidexample.data.business.scheduledmail.ScheduledMailSignalRManager
import com.zalvafen.androidexample.data.local.MailAccountStore
import com.zalvafen.androidexample.data.mailcore.MailSessionManager
import com.zalvafen.androidexample.data.network.ApiResult
import com.zalvafen.androidexample.domain.model.EmailAuthenticationMode
import com.zalvafen.androidexample.domain.model.EmailProvider
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Both gateways default to the shared BusinessComponent instances and can be replaced through the
 * constructor.
 */
class MailAccountViewModel(
    private val loginGateway: WMailLoginGateway = BusinessComponent.loginRepository,
    private val mailGateGateway: WMailMailGateGateway = BusinessComponent.mailGateRepository,
) : BaseViewModel() {

    /**
     * Starts from a default MailAccountUiState so publish always has a previous value to copy
     * unchanged fields from.
     */
    private val mutableUiState = MutableLiveData(MailAccountUiState())
    private val sessionManager = MailSessionManager.getInstance()
    /**
     * Counter identifying the current login attempt. saveAccount, cancelLogin, onCleared and a
     * successful claim each advance it, which invalidates every callback holding an older number.
     */
    private val loginGeneration = AtomicInteger()
    /**
     * True from an accepted saveAccount call until commit, a claimed failure, cancelLogin or
     * onCleared; compareAndSet on it drops repeated login taps.
     */
    private val isLoginActive = AtomicBoolean(false)
    /**
     * Keeps restoreStartupDestination from running two restores at once; it is reset in the
     * coroutine's finally block.
     */
    private val isStartupRestoreActive = AtomicBoolean(false)

    /**
     * The in-flight IMAP and SMTP objects are kept here only so cancelValidation can stop them;
     * each stage nulls its own pair once it succeeds.
     */
    private var validationSession: IMAPSession? = null
    private var validationOperation: IMAPOperation? = null
    private var smtpValidationSession: SMTPSession? = null
    private var smtpValidationOperation: SMTPOperation? = null

    val uiState: LiveData<MailAccountUiState> = mutableUiState

    fun restoreSavedAccount(context: Context) {
        val provider = MailAccountStore.restoreEmailProvider(context.applicationContext)
        Log.i(
            TAG,
            "恢复登录表单账号: provider=${provider?.name}, email=${provider?.emailAddress.orEmpty()}, " +
                "credentialConfigured=${provider?.isCredentialsConfigured == true}, " +
                "credentialLength=${provider?.authorizationCode?.length ?: 0}"
        )
        // Only email and code are filled in, and a missing saved provider yields empty strings;
        // destination, error and logging state keep their current values.
        publish(
            email = provider?.emailAddress.orEmpty(),
            authorizationCode = provider?.authorizationCode.orEmpty()
        )
    }

    fun saveAccount(
        context: Context,
        provider: EmailProvider,
        email: String,
        authorizationCode: String,
    ) {
        val normalizedEmail = email.trim()
        val normalizedCode = authorizationCode.trim()
        if (normalizedEmail.isBlank()) {
            publish(errorMessage = LanguageManager.text("login.error.email_empty"))
            return
        }
        if (normalizedCode.isBlank()) {
            publish(errorMessage = LanguageManager.text("settings.third_party.error.password_empty"))
            return
        }
        // Only app-password providers can be validated here; any other mode is rejected with the
        // no-providers message before an attempt starts.
        if (provider.authenticationMode != EmailAuthenticationMode.APP_PASSWORD) {
            publish(errorMessage = LanguageManager.text("login.error.no_providers"))
            return
        }
        // If an attempt is already running, the call returns silently without changing the UI
        // state.
        if (!isLoginActive.compareAndSet(false, true)) {
            return
        }
        // The new number travels with every callback of this attempt, for example 3 after a
        // previous value of 2.
        val generation = loginGeneration.incrementAndGet()
        // Destination and error are cleared explicitly, because publish would otherwise carry the
        // old values over.
        publish(
            email = normalizedEmail,
            authorizationCode = normalizedCode,
            destination = null,
            errorMessage = null,
            isLoggingIn = true
        )
        validateImapAccount(
            context = context.applicationContext,
            provider = provider,
            email = normalizedEmail,
            authorizationCode = normalizedCode,
            generation = generation
        )
    }

    fun cancelLogin() {
        // The generation is advanced first, so a callback racing with this call fails isCurrent or
        // claimLoginCompletion and publishes nothing.
        loginGeneration.incrementAndGet()
        isLoginActive.set(false)
        cancelValidation()
        publish(isLoggingIn = false)
    }

    fun restoreStartupDestination(context: Context) {
        // A second call while a restore is in flight is ignored and publishes no destination.
        if (!isStartupRestoreActive.compareAndSet(false, true)) {
            return
        }
        val applicationContext = context.applicationContext
        viewModelScope.launch {
            val restored = try {
                val localRestored = withContext(Dispatchers.IO) {
                    MailAccountStore.restoreActiveSession(applicationContext!!)
                }
                // The local store is checked first; WMail restoration runs only when nothing local
                // was restored.
                localRestored || restoreWMailSession()
            } catch (cancellationException: CancellationException) {
                throw cancellationException
            } catch (exception: Exception) {
                Log.e(TAG, "恢复启动会话异常: message=${exception.message}")
                false
            } finally {
                isStartupRestoreActive.set(false)
            }
            Log.i(
                TAG,
                "恢复启动会话: restored=$restored, activeProvider=${sessionManager.activeProvider.name}, " +
                    "email=${sessionManager.currentAccountEmail}, " +
                    "credentialConfigured=${sessionManager.activeProvider.isCredentialsConfigured}"
            )
            // Either MAILBOX or CONFIGURATION is published, never null, so the screen always gets
            // a destination to act on.
            publish(
                destination = MailAccountDestination.MAILBOX.takeIf { restored }
                    ?: MailAccountDestination.CONFIGURATION
            )
        }
    }

    /**
     * Tries the account list for the stored tenant first and a token refresh second. It returns
     * true only once initializeWMailSession succeeds.
     */
    private suspend fun restoreWMailSession(): Boolean {
        val session = withContext(Dispatchers.IO) { BusinessComponent.sessionStore.currentSession() }
            ?: return false
        // An unconfirmed stored session is deleted so the next startup does not try it again.
        if (!session.isConfirmed) {
            withContext(Dispatchers.IO) { BusinessComponent.sessionStore.clearSession() }
            return false
        }
        val accounts = loginGateway.getAccountList()
        if (accounts is ApiResult.Success) {
            // A null email or a failed initialization falls through to the refresh path below.
            val restoredByAccountList = accounts.data.currentAccountEmail(session.tenantId)
                ?.let { email -> initializeWMailSession(email) }
                ?: false
            if (restoredByAccountList) return true
        }

        // Fall back to refreshing the saved session when the account list gives no usable mailbox.
        val refreshToken = session.refreshToken?.trim().orEmpty()
        // A blank or missing refresh token ends restoration here, since no refresh can be
        // attempted.
        if (refreshToken.isEmpty()) return false
        val refreshResult = loginGateway.refreshSession(session.token, refreshToken)
        if (refreshResult is ApiResult.Failure) return false

        val refreshed = (refreshResult as ApiResult.Success).data
        // initializeWMailSession returns a non-null Boolean. So the account-list lookup for the
        // refreshed tenant runs only when the refreshed email is null or blank; a refreshed email
        // whose initialization fails yields false directly.
        return refreshed.email?.trim()?.takeIf { email -> email.isNotEmpty() }
            ?.let { restoredEmail -> initializeWMailSession(restoredEmail) }
            ?: resolveCurrentWMailEmail(refreshed.tenantId)?.let { email ->
                initializeWMailSession(email)
            }
            ?: false
    }

    /**
     * Returns null on a failed request or when the list has no current email for the tenant.
     */
    private suspend fun resolveCurrentWMailEmail(tenantId: Int): String? {
        val accounts = loginGateway.getAccountList()
        if (accounts is ApiResult.Failure) return null
        return (accounts as ApiResult.Success).data.currentAccountEmail(
            tenantId
        )
    }

    private suspend fun initializeWMailSession(email: String): Boolean {
        val initialized = mailGateGateway.initializeMailSession(email)
        if (initialized is ApiResult.Failure) return false
        // Directory sync and the SignalR connection start only after mail-session initialization
        // did not fail.
        BusinessComponent.syncDirectoryInBackground()
        ScheduledMailSignalRManager.connectCurrentSession()
        return true
    }

    /**
     * Destination and error act as one-shot events: the UI calls these after acting on them so the
     * same event is not handled again.
     */
    fun onDestinationHandled() {
        publish(destination = null)
    }

    fun onErrorHandled() {
        publish(errorMessage = null)
    }

    private fun validateImapAccount(
        context: Context,
        provider: EmailProvider,
        email: String,
        authorizationCode: String,
        generation: Int,
    ) {
        try {
            // IMAP is checked with AuthTypeSASLNone and certificate checking on, using the email
            // as username and the trimmed code as password.
            val session = IMAPSession().apply {
                setHostname(provider.imapHost)
                setPort(provider.imapPort)
                setConnectionType(provider.imapConnectionType)
                setAuthType(AuthType.AuthTypeSASLNone)
                setUsername(email)
                setPassword(authorizationCode)
                setCheckCertificateEnabled(true)
            }
            // The session is stored before the operation starts, so cancelValidation can reach it
            // even while it is connecting.
            validationSession = session
            Log.i(
                TAG,
                "开始 IMAP 登录验证: host=${provider.imapHost}, port=${provider.imapPort}, " +
                    "connectionType=${provider.imapConnectionType}, authType=${AuthType.AuthTypeSASLNone}, " +
                    "email=$email, credentialPresent=${authorizationCode.isNotBlank()}, " +
                    "credentialLength=${authorizationCode.length}"
            )
            // A null operation ends the attempt as an IMAP failure.
            val operation = session.checkAccountOperation() ?: run {
                Log.w(
                    TAG,
                    "IMAP 登录验证未创建操作: host=${provider.imapHost}, email=$email"
                )
                finishValidationWithError(generation)
                return
            }
            validationOperation = operation
            operation.start(object : OperationCallback {
                override fun succeeded() {
                    // A stale generation means this attempt was cancelled or superseded, so its
                    // success must not start SMTP.
                    if (!isCurrent(generation)) {
                        return
                    }
                    Log.i(
                        TAG,
                        "IMAP 登录认证成功: host=${provider.imapHost}, " +
                            "port=${provider.imapPort}, email=$email"
                    )
                    // The finished IMAP objects are dropped without being cancelled; from here
                    // cancelValidation only affects the SMTP pair.
                    validationOperation = null
                    validationSession = null
                    // SMTP starts with SASL LOGIN. The generation is not claimed yet, because the
                    // attempt is not finished.
                    startSmtpValidation(
                        context = context,
                        provider = provider,
                        email = email,
                        authorizationCode = authorizationCode,
                        authType = AuthType.AuthTypeSASLLogin,
                        generation = generation
                    )
                }

                override fun failed(error: MailException?) {
                    Log.w(
                        TAG,
                        "IMAP 登录认证失败: host=${provider.imapHost}, port=${provider.imapPort}, " +
                            "email=$email, code=${error?.errorCode()}, message=${error?.message}"
                    )
                    // There is no generation check here: finishValidationWithError claims the
                    // generation itself and does nothing when it is stale.
                    finishValidationWithError(generation)
                }
            })
        } catch (exception: Exception) {
            // Exceptions thrown while building or starting the operation end the attempt the same
            // way as a reported failure.
            Log.e(
                TAG,
                "IMAP 登录验证异常: host=${provider.imapHost}, email=$email, message=${exception.message}"
            )
            finishValidationWithError(generation)
        }
    }

    private fun startSmtpValidation(
        context: Context,
        provider: EmailProvider,
        email: String,
        authorizationCode: String,
        authType: Int,
        generation: Int,
    ) {
        // Checked again because this method is entered from callbacks, including the retry below.
        if (!isCurrent(generation)) {
            return
        }
        try {
            val session = SMTPSession().apply {
                setHostname(provider.smtpHost)
                setPort(provider.smtpPort)
                setConnectionType(provider.smtpConnectionType)
                setAuthType(authType)
                setUsername(email)
                setPassword(authorizationCode)
                setCheckCertificateEnabled(true)
            }
            smtpValidationSession = session
            // The account check is given an address built from the user's own email.
            val operation = session.checkAccountOperation(Address.addressWithMailbox(email))
                ?: run {
                    finishValidationWithError(generation, isSmtp = true)
                    return
                }
            smtpValidationOperation = operation
            Log.i(
                TAG,
                "开始 SMTP 登录验证: host=${provider.smtpHost}, port=${provider.smtpPort}, " +
                    "connectionType=${provider.smtpConnectionType}, authType=$authType, email=$email"
            )
            operation.start(object : OperationCallback {
                override fun succeeded() {
                    // Claiming advances the generation, for example from 3 to 4. This success is
                    // then the attempt's single ending, and any later callback from it is ignored.
                    if (!claimLoginCompletion(generation)) {
                        return
                    }
                    Log.i(
                        TAG,
                        "SMTP 登录认证成功: host=${provider.smtpHost}, " +
                            "port=${provider.smtpPort}, authType=$authType, email=$email"
                    )
                    smtpValidationOperation = null
                    smtpValidationSession = null
                    commitValidatedAccount(
                        context = context,
                        provider = provider,
                        email = email,
                        authorizationCode = authorizationCode
                    )
                }

                override fun failed(error: MailException?) {
                    // Unlike the IMAP failure path, this checks currency first, so a stale attempt
                    // neither logs nor retries.
                    if (!isCurrent(generation)) {
                        return
                    }
                    Log.w(
                        TAG,
                        "SMTP 登录认证失败: host=${provider.smtpHost}, port=${provider.smtpPort}, " +
                            "authType=$authType, email=$email, code=${error?.errorCode()}, " +
                            "message=${error?.message}"
                    )
                    // Retry with SASL PLAIN when SASL LOGIN fails with error code 5.
                    if (authType == AuthType.AuthTypeSASLLogin && error?.errorCode() == 5) {
                        // The retry passes AuthTypeSASLPlain, so the condition above is false on a
                        // second failure and at most one retry happens; the generation stays the
                        // same across it.
                        smtpValidationOperation = null
                        smtpValidationSession = null
                        startSmtpValidation(
                            context = context,
                            provider = provider,
                            email = email,
                            authorizationCode = authorizationCode,
                            authType = AuthType.AuthTypeSASLPlain,
                            generation = generation
                        )
                        return
                    }
                    // Any other SMTP failure, including a failed PLAIN retry, ends with the SMTP
                    // error message.
                    finishValidationWithError(generation, isSmtp = true)
                }
            })
        } catch (_: Exception) {
            finishValidationWithError(generation, isSmtp = true)
        }
    }

    private fun commitValidatedAccount(
        context: Context,
        provider: EmailProvider,
        email: String,
        authorizationCode: String,
    ) {
        // The login flag is released before saving, so the user can submit again whatever the
        // outcome.
        isLoginActive.set(false)
        // Credentials are saved before activation; if saving throws, activation is skipped and the
        // result is false.
        val activated = try {
            MailAccountStore.saveCredentials(
                context = context,
                provider = provider,
                email = email,
                authorizationCode = authorizationCode
            )
            sessionManager.activatePasswordAccount(
                provider = provider,
                email = email,
                authorizationCode = authorizationCode
            )
        } catch (exception: Exception) {
            Log.e(
                TAG,
                "保存并激活邮箱会话异常: provider=${provider.name}, email=$email, message=${exception.message}"
            )
            false
        }
        Log.i(
            TAG,
            "邮箱会话激活结果: provider=${provider.name}, email=$email, " +
                "activated=$activated, imapHost=${provider.imapHost}, imapPort=${provider.imapPort}, " +
                "credentialConfigured=${provider.isCredentialsConfigured}"
        )
        if (!activated) {
            // A failure to save or activate is reported with the default IMAP failure message key.
            publishLoginFailure()
            return
        }

        // Success publishes MAILBOX together with the validated, trimmed values.
        publish(
            email = email,
            authorizationCode = authorizationCode,
            destination = MailAccountDestination.MAILBOX,
            errorMessage = null,
            isLoggingIn = false
        )
    }

    private fun finishValidationWithError(generation: Int, isSmtp: Boolean = false) {
        // Returns without publishing when the attempt was already finished, cancelled or
        // superseded, so only the first ending reports.
        if (!claimLoginCompletion(generation)) {
            return
        }
        isLoginActive.set(false)
        // Cancels whatever stage is still running, for example the IMAP session when SMTP never
        // started.
        cancelValidation()
        val messageKey = if (isSmtp) "settings.third_party.error.smtp_failed" else "settings.third_party.error.imap_failed"
        publishLoginFailure(messageKey)
    }

    private fun publishLoginFailure(messageKey: String = "settings.third_party.error.imap_failed") {
        publish(
            errorMessage = LanguageManager.text(messageKey),
            isLoggingIn = false
        )
    }

    /**
     * True while no cancel, newer attempt or completion has advanced the counter past this
     * attempt's number.
     */
    private fun isCurrent(generation: Int): Boolean = loginGeneration.get() == generation

    // Only the first finisher of a login attempt wins; later callbacks see a newer generation.
    private fun claimLoginCompletion(generation: Int): Boolean =
        loginGeneration.compareAndSet(generation, generation + 1)

    /**
     * Operations are cancelled before their sessions, and every reference is cleared, so a later
     * call finds nothing left to cancel.
     */
    private fun cancelValidation() {
        validationOperation?.cancel()
        smtpValidationOperation?.cancel()
        validationSession?.cancelAllOperations()
        smtpValidationSession?.cancelAllOperations()
        validationOperation = null
        smtpValidationOperation = null
        validationSession = null
        smtpValidationSession = null
    }

    /**
     * Every parameter defaults to the current value, so a call changes only the fields it names,
     * and clearing destination or errorMessage needs an explicit null. LiveData's setValue must
     * run on the main thread.
     */
    private fun publish(
        email: String = mutableUiState.value?.email.orEmpty(),
        authorizationCode: String = mutableUiState.value?.authorizationCode.orEmpty(),
        destination: MailAccountDestination? = mutableUiState.value?.destination,
        errorMessage: String? = mutableUiState.value?.errorMessage,
        isLoggingIn: Boolean = mutableUiState.value?.isLoggingIn ?: false,
    ) {
        mutableUiState.value = MailAccountUiState(
            email = email,
            authorizationCode = authorizationCode,
            destination = destination,
            errorMessage = errorMessage,
            isLoggingIn = isLoggingIn
        )
    }

    override fun onCleared() {
        // Advancing the generation before cancelling makes callbacks that arrive after clearing
        // return without touching state.
        loginGeneration.incrementAndGet()
        isLoginActive.set(false)
        cancelValidation()
        super.onCleared()
    }

    private companion object {
        const val TAG = "MailSmtpLogin"
    }
}
