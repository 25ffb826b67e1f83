/*
 * Checks a custom mail account by logging in over IMAP first and then over SMTP, and only when
 * both pass does it save the credentials and activate the account. login validates the request,
 * claims the single active-attempt flag, stamps the attempt with a new generation number and
 * starts the IMAP check. The IMAP success callback starts the SMTP check, and the SMTP success
 * callback persists the config and publishes loginSucceeded. cancelLogin, finishWithError and
 * onCleared all bump the generation counter, so callbacks from an abandoned attempt see a stale
 * number and return without effect.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zalvafen.Address
import com.zalvafen.AuthType
import com.zalvafen.IMAPOperation
import com.zalvafen.IMAPSession
import com.zalvafen.MailException
import com.zalvafen.OperationCallback
import com.zalvafen.SMTPOperation
import com.zalvafen.SMTPSession
import com.zalvafen.androidexample.data.local.MailAccountStore
import com.zalvafen.androidexample.data.mailcore.MailSessionManager
import com.zalvafen.androidexample.domain.model.CustomMailAccountConfig
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

internal class CustomMailLoginViewModel : BaseViewModel() {
    private val mutableUiState = MutableLiveData(CustomMailLoginUiState())
    /**
     * Counter identifying the current attempt; each callback compares the value it captured at
     * start against this.
     */
    private val loginGeneration = AtomicInteger()
    /**
     * Prevents a second attempt while one is running; reset on success, error, cancel and clear.
     */
    private val isLoginActive = AtomicBoolean(false)
    private val TAG = "CustomMailLoginViewModel"

    /**
     * In-flight operations and sessions are held so cancelOperations can stop them; each step
     * nulls its own once it completes.
     */
    private var imapOperation: IMAPOperation? = null
    private var smtpOperation: SMTPOperation? = null
    private var imapSession: IMAPSession? = null
    private var smtpSession: SMTPSession? = null

    val uiState: LiveData<CustomMailLoginUiState> = mutableUiState

    fun login(context: Context, request: CustomMailLoginRequest) {
        val validation = request.toAccountConfig()
        // Validation errors are published without touching the active flag or generation, so a
        // running attempt is not disturbed.
        validation.error?.let { error ->
            publish(error = error)
            return
        }
        // compareAndSet lets only one caller start an attempt; a repeat call while one runs
        // returns silently.
        if (!isLoginActive.compareAndSet(false, true)) return

        // Relies on toAccountConfig returning a config whenever it reports no error.
        val config = checkNotNull(validation.config)
        // For example, if the counter is 3 this attempt gets 4, and a later cancel makes it 5 so
        // callbacks holding 4 stop.
        val generation = loginGeneration.incrementAndGet()
        publish(isLoggingIn = true)
        // The application context is used because it is captured by async callbacks and later used
        // to save credentials.
        startImapCheck(context.applicationContext, config, generation)
    }

    fun cancelLogin() {
        // Bumping the generation before cancelling makes any callback that fires during or after
        // cancellation stale.
        loginGeneration.incrementAndGet()
        isLoginActive.set(false)
        cancelOperations()
        publish(isLoggingIn = false)
    }

    fun onErrorHandled() {
        publish(error = null)
    }

    fun onLoginSuccessHandled() {
        publish(loginSucceeded = false)
    }

    private fun startImapCheck(
        context: Context,
        config: CustomMailAccountConfig,
        generation: Int
    ) {
        val session = IMAPSession().apply {
            setHostname(config.imapHost)
            setPort(config.imapPort)
            setConnectionType(config.imapConnectionType)
            setAuthType(AuthType.AuthTypeSASLNone)
            setUsername(config.email)
            setPassword(config.password)
            setCheckCertificateEnabled(true)
        }
        imapSession = session
        Log.i(
            TAG,
            "开始自定义 IMAP 登录验证: host=${config.imapHost}, " +
                "port=${config.imapPort}, connectionType=${config.imapConnectionType}, " +
                "authType=${AuthType.AuthTypeSASLNone}, email=${config.email}, " +
                "credentialPresent=${config.password.isNotBlank()}, " +
                "credentialLength=${config.password.length}"
        )

        // A null operation is reported as an IMAP connection failure rather than left hanging with
        // isLoggingIn set.
        val operation = session.checkAccountOperation()
        if (operation == null) {
            Log.w(
                TAG,
                "自定义 IMAP 登录验证未创建操作: host=${config.imapHost}, " +
                    "email=${config.email}"
            )
            finishWithError(CustomMailLoginError.IMAP_CONNECTION_FAILED, generation)
            return
        }

        imapOperation = operation
        operation.start(object : OperationCallback {
            override fun succeeded() {
                if (!isCurrent(generation)) return
                Log.i(
                    TAG,
                    "自定义 IMAP 登录认证成功: host=${config.imapHost}, " +
                        "port=${config.imapPort}, email=${config.email}"
                )
                // Dropping the IMAP references first means a later cancel only touches the SMTP
                // step, which starts with SASL LOGIN.
                imapOperation = null
                imapSession = null
                startSmtpCheck(context, config, AuthType.AuthTypeSASLLogin, generation)
            }

            override fun failed(exception: MailException?) {
                Log.w(
                    TAG,
                    "自定义 IMAP 登录认证失败: host=${config.imapHost}, " +
                        "port=${config.imapPort}, email=${config.email}, " +
                        "code=${exception?.errorCode()}, message=${exception?.message}"
                )
                if (!isCurrent(generation)) return
                finishWithError(CustomMailLoginError.IMAP_CONNECTION_FAILED, generation)
            }
        })
    }

    private fun startSmtpCheck(
        context: Context,
        config: CustomMailAccountConfig,
        authType: Int,
        generation: Int
    ) {
        val session = SMTPSession().apply {
            setHostname(config.smtpHost)
            setPort(config.smtpPort)
            setConnectionType(config.smtpConnectionType)
            setAuthType(authType)
            setUsername(config.email)
            setPassword(config.password)
            setCheckCertificateEnabled(true)
        }
        smtpSession = session
        Log.i(
            TAG,
            "开始自定义 SMTP 登录验证: host=${config.smtpHost}, " +
                "port=${config.smtpPort}, connectionType=${config.smtpConnectionType}, " +
                "authType=$authType, email=${config.email}, " +
                "credentialPresent=${config.password.isNotBlank()}, " +
                "credentialLength=${config.password.length}"
        )

        val operation = session.checkAccountOperation(Address.addressWithMailbox(config.email))
        if (operation == null) {
            Log.w(
                TAG,
                "自定义 SMTP 登录验证未创建操作: host=${config.smtpHost}, " +
                    "email=${config.email}"
            )
            finishWithError(CustomMailLoginError.SMTP_CONNECTION_FAILED, generation)
            return
        }

        smtpOperation = operation
        operation.start(object : OperationCallback {
            override fun succeeded() {
                if (!isCurrent(generation)) return
                Log.i(
                    TAG,
                    "自定义 SMTP 登录认证成功: host=${config.smtpHost}, " +
                        "port=${config.smtpPort}, authType=$authType, email=${config.email}"
                )
                smtpOperation = null
                smtpSession = null
                // Credentials are stored and the account activated only after both IMAP and SMTP
                // checks have succeeded.
                MailAccountStore.saveCustomCredentials(context, config)
                MailSessionManager.getInstance().activateCustomAccount(config)
                // The active flag is cleared but the generation is not bumped, so a new login can
                // start immediately.
                isLoginActive.set(false)
                publish(isLoggingIn = false, loginSucceeded = true)
            }

            override fun failed(exception: MailException?) {
                if (!isCurrent(generation)) return
                Log.w(
                    TAG,
                    "自定义 SMTP 登录认证失败: host=${config.smtpHost}, " +
                        "port=${config.smtpPort}, authType=$authType, " +
                        "email=${config.email}, code=${exception?.errorCode()}, " +
                        "message=${exception?.message}"
                )
                // Retry with SASL PLAIN when SASL LOGIN fails with error code 5
                if (authType == AuthType.AuthTypeSASLLogin &&
                    exception?.errorCode() == 5
                ) {
                    // The retry keeps the same generation so it stays cancellable; because it uses
                    // SASL PLAIN, the retry condition cannot match again, giving at most one
                    // retry.
                    smtpOperation = null
                    smtpSession = null
                    startSmtpCheck(context, config, AuthType.AuthTypeSASLPlain, generation)
                    return
                }
                finishWithError(CustomMailLoginError.SMTP_CONNECTION_FAILED, generation)
            }
        })
    }

    private fun finishWithError(error: CustomMailLoginError, generation: Int) {
        // Stale attempts are ignored; otherwise the counter is bumped so any still-pending
        // callback of this attempt is also ignored, then everything is cancelled.
        if (!isCurrent(generation)) return
        loginGeneration.incrementAndGet()
        isLoginActive.set(false)
        cancelOperations()
        publish(isLoggingIn = false, error = error)
    }

    private fun isCurrent(generation: Int): Boolean = loginGeneration.get() == generation

    /**
     * Cancels both the individual operations and anything else queued on the sessions, then clears
     * all four references.
     */
    private fun cancelOperations() {
        imapOperation?.cancel()
        smtpOperation?.cancel()
        imapSession?.cancelAllOperations()
        smtpSession?.cancelAllOperations()
        imapOperation = null
        smtpOperation = null
        imapSession = null
        smtpSession = null
    }

    /**
     * Each default reads the current state, so only the named fields change; for example
     * publish(error = null) keeps isLoggingIn as it was. postValue lets callbacks publish from any
     * thread.
     */
    private fun publish(
        isLoggingIn: Boolean = mutableUiState.value?.isLoggingIn ?: false,
        loginSucceeded: Boolean = mutableUiState.value?.loginSucceeded ?: false,
        error: CustomMailLoginError? = mutableUiState.value?.error
    ) {
        mutableUiState.postValue(
            CustomMailLoginUiState(
                isLoggingIn = isLoggingIn,
                loginSucceeded = loginSucceeded,
                error = error
            )
        )
    }

    /**
     * Invalidating the generation and cancelling here stops callbacks from publishing or saving
     * after the ViewModel is gone.
     */
    override fun onCleared() {
        loginGeneration.incrementAndGet()
        isLoginActive.set(false)
        cancelOperations()
        super.onCleared()
    }
}
