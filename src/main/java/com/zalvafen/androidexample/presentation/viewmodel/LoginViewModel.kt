/*
 * Drives the login screen. It validates email, password and SMS input, calls the login gateway,
 * and takes the user from authentication through tenant or account selection to an initialized
 * mail session. All state reaches the UI as immutable LoginUiState copies written through
 * updateUiState, while two fields carry the pending password login result and the phone pre-auth
 * ticket between calls. Password login fetches the account list and SMS login receives a tenant
 * challenge, and both may then need continueAccountSelection. Every successful path ends in
 * initializeMailSession, then session confirmation, then loginSucceeded, which the screen resets
 * through onLoginSuccessHandled.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.zalvafen.androidexample.common.resolveTextKey
import com.zalvafen.androidexample.data.business.BusinessComponent
import com.zalvafen.androidexample.data.business.auth.PhoneLoginChallenge
import com.zalvafen.androidexample.data.business.auth.WMailAccountListItem
import com.zalvafen.androidexample.data.business.auth.WMailLoginGateway
import com.zalvafen.androidexample.data.business.auth.WMailLoginResult
import com.zalvafen.androidexample.data.business.mailgate.WMailMailGateGateway
import com.zalvafen.androidexample.data.business.scheduledmail.ScheduledMailSignalRManager
import com.zalvafen.androidexample.data.network.ApiResult
import com.zalvafen.androidexample.domain.validation.isValidLocalPhone
import com.zalvafen.androidexample.domain.validation.kPassWordMaxLength
import com.zalvafen.androidexample.domain.validation.kPassWordMinLength
import com.zalvafen.androidexample.domain.validation.kSMSCodeLength
import com.zalvafen.androidexample.domain.validation.kSMSDuration
import com.zalvafen.androidexample.domain.validation.kEmailRegex
import com.zalvafen.androidexample.domain.validation.kPassWordRegex
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps only accounts whose userId, tenantId and tenantEmailId are all positive and whose email is
 * not blank, then drops later duplicates by tenantEmailId. For example, entries (tenantEmailId 5,
 * userId 1), (5, userId 2) and (8, userId 0) yield only the first.
 */
fun List<WMailAccountListItem>.selectableLoginAccounts(): List<WMailAccountListItem> {
    return filter { account ->
        account.userId > 0L &&
            account.tenantId > 0 &&
            account.tenantEmailId > 0L &&
            !account.email.isNullOrBlank()
    }.distinctBy { account -> account.tenantEmailId }
}

/**
 * Returns true only when both ids are positive and differ: (7, 9) gives true, while (7, 7) or (0,
 * 9) give false. completeAuthenticatedAccountSwitch uses it to choose between switchToAccount and
 * switchTenantEmail.
 */
fun shouldSwitchToBoundAccount(loginUserId: Long, selectedUserId: Long): Boolean {
    return loginUserId > 0L && selectedUserId > 0L && loginUserId != selectedUserId
}

/**
 * Both gateways default to BusinessComponent instances, so callers can inject other
 * implementations.
 */
class LoginViewModel(
    internal val loginGateway: WMailLoginGateway = BusinessComponent.loginRepository,
    private val mailGateGateway: WMailMailGateGateway = BusinessComponent.mailGateRepository
) : BaseViewModel() {
    /**
     * These values are keys stored in errorMessageKey, not display text; the validators and
     * toLoginErrorKey choose among them.
     */
    private companion object {
        const val ERROR_AGREEMENT_REQUIRED = "login.error.agree_required"
        const val ERROR_EMAIL_EMPTY = "login.error.enterprise_email_empty"
        const val ERROR_EMAIL_INVALID = "login.error.email_invalid"
        const val ERROR_PASSWORD_EMPTY = "login.error.password_empty"
        const val ERROR_PASSWORD_INVALID = "login.error.password_invalid"
        const val ERROR_PHONE_INVALID = "login.error.phone_invalid"
        const val ERROR_CODE_INVALID = "login.error.code_invalid"
        const val ERROR_PRE_AUTH_INVALID = "login.error.preauth_invalid"
        const val ERROR_NO_TENANT = "login.error.no_tenant"
        const val ERROR_NETWORK = "login.error.network"
        const val ERROR_SESSION_SAVE_FAILED = "login.error.session_save_failed"
        const val ERROR_ACCOUNT_REQUIRED = "login.error.account_required"
        const val ERROR_ACCOUNT_UNAVAILABLE = "login.error.account_unavailable"
        const val ERROR_ACCOUNT_LIST_FAILED = "login.error.account_list_failed"
        const val ERROR_LOGIN_FAILED = "login.error.failed"
        const val ERROR_SMS_SEND_FAILED = "login.error.sms_send_failed"
        const val ERROR_SMS_LOGIN_FAILED = "login.error.sms_login_failed"
        const val ERROR_ACCOUNT_SWITCH_FAILED = "login.error.account_switch_failed"

        /**
         * Converts kSMSDuration, which is treated as seconds, into milliseconds for the countdown
         * deadline.
         */
        const val MILLIS_PER_SECOND = 1_000L
    }

    /**
     * Holds the ticket from the phone pre-auth challenge, and only continueAccountSelection
     * consumes it. A new login, a success, a -2002 failure or a cancel clears it.
     */
    private var pendingPreAuthTicket: String? = null
    /**
     * Holds a login result that is waiting for account confirmation. Password, add-account,
     * phone-completion and switch successes set it, and continueAccountSelection reads it to
     * choose between a plain session init and an account switch.
     */
    internal var pendingPasswordLoginResult: WMailLoginResult? = null

    /**
     * Seeded with defaults and only ever assigned non-null copies; it is exposed read-only through
     * uiState.
     */
    private val mutableUiState = MutableLiveData(LoginUiState())

    val uiState: LiveData<LoginUiState> = mutableUiState

    /**
     * Entering or leaving add-account mode always forces password login, because updateMode
     * refuses SMS while adding, and it clears stale errors. Requesting the current mode does
     * nothing.
     */
    fun configureAddAccountMode(enabled: Boolean) {
        val state = uiState.value ?: LoginUiState()
        if (state.isAddingAccount == enabled) return
        updateUiState {
            it.copy(
                isPasswordLogin = true,
                isAddingAccount = enabled,
                errorMessageKey = null
            )
        }
    }

    fun selectPasswordLogin() {
        updateMode(isPasswordLogin = true)
    }

    fun selectSmsLogin() {
        updateMode(isPasswordLogin = false)
    }

    fun loginByEmailPassword(email: String, password: String, agreementAccepted: Boolean) {
        val state = uiState.value ?: LoginUiState()
        // Ignores the call while another request is running, so only one network flow is active at
        // a time.
        if (state.isSubmitting || state.isSendingSmsCode) return

        val normalizedEmail = email.trim()
        // The checks run in this order and the first failure wins. For example, an empty email
        // with the agreement unchecked reports only ERROR_EMAIL_EMPTY.
        val validationError = when {
            normalizedEmail.isEmpty() -> ERROR_EMAIL_EMPTY
            !kEmailRegex.matches(normalizedEmail) -> ERROR_EMAIL_INVALID
            password.isEmpty() -> ERROR_PASSWORD_EMPTY
            // The password must be within the min..max length and must match kPassWordRegex;
            // either failure gives the same key.
            password.length !in kPassWordMinLength..kPassWordMaxLength || !kPassWordRegex.matches(password) -> ERROR_PASSWORD_INVALID
            !agreementAccepted -> ERROR_AGREEMENT_REQUIRED
            else -> null
        }
        if (validationError != null) {
            updateUiState { it.copy(errorMessageKey = validationError) }
            return
        }

        // Drops leftovers from any earlier attempt, so continueAccountSelection cannot reuse a
        // stale ticket or login result.
        pendingPreAuthTicket = null
        pendingPasswordLoginResult = null
        updateUiState {
            it.copy(
                isSubmitting = true,
                errorMessageKey = null,
                availableTenants = emptyList(),
                availableAccounts = emptyList(),
                selectedTenantEmailId = null
            )
        }

        // Passes the state snapshot taken before submit; only its isAddingAccount is read, and the
        // submit update does not change it.
        viewModelScope.launch {
            loginByEmailPasswordFlow(state, normalizedEmail, password)
        }
    }

    fun sendSmsLoginCode(areaCode: String, phone: String) {
        val state = uiState.value ?: LoginUiState()
        // SMS is unavailable in add-account mode and while any request is pending.
        if (state.isAddingAccount || state.isSendingSmsCode || state.isSubmitting) return

        val normalizedPhone = normalizePhone(areaCode = areaCode, phone = phone)
        if (normalizedPhone == null) {
            updateUiState {
                it.copy(errorMessageKey = ERROR_PHONE_INVALID)
            }
            return
        }

        updateUiState {
            it.copy(
                isSendingSmsCode = true,
                errorMessageKey = null
            )
        }
        viewModelScope.launch {
            when (
                val result = loginGateway.sendSmsLoginCode(
                    areaCode = normalizedPhone.areaCode,
                    phoneNo = normalizedPhone.phoneNo
                )
            ) {
                is ApiResult.Success -> {
                    // The countdown deadline is stored as an absolute wall-clock time in
                    // milliseconds: now plus kSMSDuration seconds.
                    updateUiState {
                        it.copy(
                            isSendingSmsCode = false,
                            smsCodeCountdownDeadlineMillis = System.currentTimeMillis() + kSMSDuration * MILLIS_PER_SECOND,
                            errorMessageKey = null
                        )
                    }
                }

                is ApiResult.Failure -> {
                    updateUiState {
                        it.copy(
                            isSendingSmsCode = false,
                            errorMessageKey = result.toLoginErrorKey(ERROR_SMS_SEND_FAILED)
                        )
                    }
                }
            }
        }
    }

    fun loginByPhoneCode(
        areaCode: String,
        phone: String,
        verificationCode: String,
        agreementAccepted: Boolean
    ) {
        val state = uiState.value ?: LoginUiState()
        if (state.isAddingAccount || state.isSubmitting || state.isSendingSmsCode) return

        val normalizedPhone = normalizePhone(areaCode = areaCode, phone = phone)
        val trimmedCode = verificationCode.trim()
        val validationError = when {
            normalizedPhone == null -> ERROR_PHONE_INVALID
            // After trimming, the code must be exactly kSMSCodeLength characters long and contain
            // only ASCII digits.
            trimmedCode.length != kSMSCodeLength || !trimmedCode.all { it in '0'..'9' } -> ERROR_CODE_INVALID
            !agreementAccepted -> ERROR_AGREEMENT_REQUIRED
            else -> null
        }
        if (validationError != null) {
            updateUiState { it.copy(errorMessageKey = validationError) }
            return
        }
        // A null phone has already returned above with ERROR_PHONE_INVALID, so this line only
        // narrows the type for the compiler.
        val validPhone = checkNotNull(normalizedPhone)

        pendingPreAuthTicket = null
        pendingPasswordLoginResult = null
        updateUiState {
            it.copy(
                isSubmitting = true,
                errorMessageKey = null,
                availableTenants = emptyList(),
                availableAccounts = emptyList(),
                selectedTenantEmailId = null
            )
        }

        // Pre-authorization returns a challenge containing a ticket and a tenant list; the user
        // then picks a tenant and calls continueAccountSelection.
        viewModelScope.launch {
            when (
                val result = loginGateway.preAuthorizePhoneLogin(
                    areaCode = validPhone.areaCode,
                    phoneNo = validPhone.phoneNo,
                    code = trimmedCode
                )
            ) {
                is ApiResult.Failure -> publishFailure(
                    result.toLoginErrorKey(ERROR_SMS_LOGIN_FAILED)
                )

                is ApiResult.Success -> handlePhoneLoginChallenge(result.data)
            }
        }
    }

    fun selectTenantEmail(tenantId: Int, tenantEmailId: Long) {
        val state = uiState.value ?: LoginUiState()
        if (state.isSubmitting) return

        // Accepts only ids that appear in the tenant or account list currently shown, so a
        // selection left over from an older challenge is ignored without an error.
        val belongsToCurrentChallenge = state.availableTenants.any {
            it.tenantId == tenantId && it.tenantEmailId == tenantEmailId
        } || state.availableAccounts.any {
            it.tenantId == tenantId && it.tenantEmailId == tenantEmailId
        }
        if (!belongsToCurrentChallenge) return

        updateUiState {
            it.copy(
                errorMessageKey = null,
                selectedTenantEmailId = tenantEmailId
            )
        }
    }

    fun continueAccountSelection() {
        val state = uiState.value ?: return
        if (state.isSubmitting) return

        val tenantEmailId = state.selectedTenantEmailId
        if (tenantEmailId == null) {
            updateUiState {
                it.copy(errorMessageKey = ERROR_ACCOUNT_REQUIRED)
            }
            return
        }

        val selectedTenant = state.availableTenants.firstOrNull {
            it.tenantEmailId == tenantEmailId
        }
        val selectedAccount = state.availableAccounts.firstOrNull {
            it.tenantEmailId == tenantEmailId
        }
        // The selected id must still appear in one of the lists; otherwise the call returns
        // silently and leaves isSubmitting unchanged.
        val tenantId = selectedTenant?.tenantId ?: selectedAccount?.tenantId ?: return

        updateUiState {
            it.copy(
                isSubmitting = true,
                errorMessageKey = null
            )
        }

        viewModelScope.launch {
            val pendingLogin = pendingPasswordLoginResult
            // The branches are tried in order. A pending login already bound to the chosen tenant
            // email only needs a session. A pending login with a different account needs a switch.
            // A phone ticket with a chosen tenant needs enterTenantEmail. Anything else means the
            // pre-auth context is gone.
            when {
                pendingLogin != null &&
                    pendingLogin.tenantId == tenantId &&
                    pendingLogin.tenantEmailId == tenantEmailId -> {
                    // Prefers the email from the list entry over the one in the login result.
                    val confirmedEmail = selectedAccount?.email
                        ?: selectedTenant?.email
                        ?: pendingLogin.email
                    initializeMailSession(confirmedEmail, ERROR_ACCOUNT_SWITCH_FAILED)
                }

                pendingLogin != null && selectedAccount != null -> {
                    completeAuthenticatedAccountSwitch(pendingLogin, selectedAccount)
                }

                !pendingPreAuthTicket.isNullOrBlank() && selectedTenant != null -> {
                    completePhoneLogin(
                        preAuthTicket = pendingPreAuthTicket!!,
                        tenantId = tenantId,
                        tenantEmailId = tenantEmailId
                    )
                }

                else -> {
                    updateUiState {
                        it.copy(
                            isSubmitting = false,
                            errorMessageKey = ERROR_PRE_AUTH_INVALID
                        )
                    }
                }
            }
        }
    }

    fun cancelAccountSelection() {
        val state = uiState.value ?: return
        if (state.isSubmitting) return

        val pendingLogin = pendingPasswordLoginResult
        // Without a pending password login there is no issued session to drop, so the state is
        // reset at once.
        if (pendingLogin == null) {
            clearAccountSelectionState()
            return
        }

        updateUiState {
            it.copy(isSubmitting = true)
        }
        viewModelScope.launch {
            try {
                // Clears the stored session on IO and ignores failures, so the UI still leaves
                // selection. Cancellation is rethrown; on the JVM, kotlinx's CancellationException
                // is this java class, so coroutine cancellation keeps working.
                withContext(Dispatchers.IO) {
                    cancelAccountSelectionSessionClear()
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
            }
            // This runs back on viewModelScope's main dispatcher, which the LiveData write in
            // updateUiState needs.
            clearAccountSelectionState()
        }
    }

    /**
     * Resets the whole selection flow; the cancel path shares it.
     */
    private fun clearAccountSelectionState() {
        pendingPreAuthTicket = null
        pendingPasswordLoginResult = null
        updateUiState {
            it.copy(
                isSubmitting = false,
                errorMessageKey = null,
                availableTenants = emptyList(),
                availableAccounts = emptyList(),
                selectedTenantEmailId = null
            )
        }
    }

    fun clearLoginError() {
        val state = uiState.value ?: return
        // Writes only when an error is present, which avoids an extra LiveData emission.
        if (state.errorMessageKey != null) {
            mutableUiState.value = state.copy(errorMessageKey = null)
        }
    }

    fun onLoginSuccessHandled() {
        val state = uiState.value ?: return
        // loginSucceeded is a one-shot flag; resetting it after the screen has acted on it keeps
        // re-observation from repeating the success handling.
        if (state.loginSucceeded) {
            mutableUiState.value = state.copy(loginSucceeded = false)
        }
    }

    /**
     * Stores the ticket for completePhoneLogin and shows the challenge's tenants. It clears any
     * account list so that continueAccountSelection takes the phone branch.
     */
    private suspend fun handlePhoneLoginChallenge(challenge: PhoneLoginChallenge) {
        pendingPreAuthTicket = challenge.preAuthTicket
        updateUiState {
            it.copy(
                isSubmitting = false,
                availableTenants = challenge.tenants,
                availableAccounts = emptyList(),
                selectedTenantEmailId = null,
                errorMessageKey = null
            )
        }
    }

    /**
     * Records the result before fetching accounts, so the discard step and
     * continueAccountSelection can see it. Zero selectable accounts discards the issued session
     * and reports ERROR_NO_TENANT. Exactly one account skips the picker, and two or more are shown
     * for selection.
     */
    internal suspend fun preparePasswordAccountSelection(loginResult: WMailLoginResult) {
        pendingPasswordLoginResult = loginResult
        when (val result = loginGateway.getAccountList()) {
            is ApiResult.Failure -> {
                discardPendingIssuedSession()
                publishFailure(result.toLoginErrorKey(ERROR_ACCOUNT_LIST_FAILED))
            }

            is ApiResult.Success -> {
                val availableAccounts = result.data.selectableLoginAccounts()
                if (availableAccounts.isEmpty()) {
                    discardPendingIssuedSession()
                    publishFailure(ERROR_NO_TENANT)
                } else if (availableAccounts.size == 1) {
                    // Uses the login's trimmed email when it is not empty, otherwise the email of
                    // the only account; for example, an email of "  " falls back to the account
                    // email.
                    val confirmedEmail = loginResult.email?.trim()?.takeIf { it.isNotEmpty() }
                        ?: availableAccounts.single().email
                    initializeMailSession(confirmedEmail, ERROR_LOGIN_FAILED)
                } else {
                    updateUiState {
                        it.copy(
                            isSubmitting = false,
                            availableTenants = emptyList(),
                            availableAccounts = availableAccounts,
                            selectedTenantEmailId = null,
                            errorMessageKey = null
                        )
                    }
                }
            }
        }
    }

    /**
     * Nulls the pending result before clearing the store, so nothing reuses it even if clearing
     * throws. Non-cancellation errors are swallowed so the caller can still publish its own
     * failure.
     */
    private suspend fun discardPendingIssuedSession() {
        pendingPasswordLoginResult = null
        try {
            withContext(Dispatchers.IO) {
                discardPendingIssuedSessionClear()
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
        }
    }

    private suspend fun completePhoneLogin(
        preAuthTicket: String,
        tenantId: Int,
        tenantEmailId: Long
    ) {
        when (
            val result = loginGateway.enterTenantEmail(
                preAuthTicket = preAuthTicket,
                tenantId = tenantId,
                tenantEmailId = tenantEmailId
            )
        ) {
            is ApiResult.Failure -> {
                // Code -2002 also drops the ticket, the tenants and the selection, so a new phone
                // login is needed. Other failures keep the picker for a retry.
                val requiresFreshChallenge = result.code == -2002
                if (requiresFreshChallenge) {
                    pendingPreAuthTicket = null
                }
                val state = uiState.value ?: LoginUiState()
                mutableUiState.value = state.copy(
                    isSubmitting = false,
                    availableTenants = if (requiresFreshChallenge) emptyList() else state.availableTenants,
                    selectedTenantEmailId = if (requiresFreshChallenge) null else state.selectedTenantEmailId,
                    errorMessageKey = result.toLoginErrorKey(ERROR_SMS_LOGIN_FAILED)
                )
            }

            is ApiResult.Success -> {
                pendingPreAuthTicket = null
                // If session init below fails, continueAccountSelection can reuse this result,
                // since the ticket has already been cleared.
                pendingPasswordLoginResult = result.data
                initializeMailSession(result.data.email, ERROR_SMS_LOGIN_FAILED)
            }
        }
    }

    private suspend fun completeAuthenticatedAccountSwitch(
        loginResult: WMailLoginResult,
        selectedAccount: WMailAccountListItem
    ) {
        val sameUser = shouldSwitchToBoundAccount(
            loginUserId = loginResult.userId,
            selectedUserId = selectedAccount.userId
        )
        // Chooses the endpoint through shouldSwitchToBoundAccount: differing positive user ids use
        // switchToAccount, and anything else uses switchTenantEmail. For example, userIds 7 and 9
        // lead to switchToAccount.
        val switchResult = if (sameUser) {
            loginGateway.switchToAccount(
                tenantId = selectedAccount.tenantId,
                tenantEmailId = selectedAccount.tenantEmailId
            )
        } else {
            loginGateway.switchTenantEmail(
                tenantId = selectedAccount.tenantId,
                tenantEmailId = selectedAccount.tenantEmailId
            )
        }

        when (switchResult) {
            is ApiResult.Failure -> {
                // A failure keeps the account list and the pending result, so the user can pick
                // again.
                updateUiState {
                    it.copy(
                        isSubmitting = false,
                        errorMessageKey = switchResult.toLoginErrorKey(ERROR_ACCOUNT_SWITCH_FAILED)
                    )
                }
            }

            is ApiResult.Success -> {
                pendingPasswordLoginResult = switchResult.data
                initializeMailSession(switchResult.data.email, ERROR_ACCOUNT_SWITCH_FAILED)
            }
        }
    }

    /**
     * A null email is sent as an empty string, and other emails are trimmed. The background
     * directory sync starts before the gate call whatever its outcome, and a failure leaves the
     * picker state intact.
     */
    internal suspend fun initializeMailSession(email: String?, defaultErrorKey: String) {
        val confirmedEmail = email?.trim().orEmpty()
        BusinessComponent.syncDirectoryInBackground()
        when (val result = mailGateGateway.initializeMailSession(confirmedEmail)) {
            is ApiResult.Failure -> {
                updateUiState {
                    it.copy(
                        isSubmitting = false,
                        errorMessageKey = result.toLoginErrorKey(defaultErrorKey)
                    )
                }
            }

            is ApiResult.Success -> confirmSessionAndPublishLoginSuccess()
        }
    }

    /**
     * An exception while confirming on IO counts as not confirmed and surfaces as
     * ERROR_SESSION_SAVE_FAILED, while cancellation still propagates.
     */
    private suspend fun confirmSessionAndPublishLoginSuccess() {
        val confirmed = try {
            withContext(Dispatchers.IO) { confirmSessionAndPublishLoginSuccessConfirmed() }
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            false
        }
        if (confirmed) {
            // Session confirmed: connect the scheduled-mail SignalR channel for it.
            ScheduledMailSignalRManager.connectCurrentSession()
            publishLoginSuccess()
        } else {
            publishFailure(ERROR_SESSION_SAVE_FAILED)
        }
    }

    /**
     * Clears all pending selection data and raises loginSucceeded, which stays true until
     * onLoginSuccessHandled.
     */
    private fun publishLoginSuccess() {
        pendingPreAuthTicket = null
        pendingPasswordLoginResult = null
        updateUiState {
            it.copy(
                isSubmitting = false,
                availableTenants = emptyList(),
                availableAccounts = emptyList(),
                selectedTenantEmailId = null,
                errorMessageKey = null,
                loginSucceeded = true
            )
        }
    }

    /**
     * Ends a submit with an error but leaves the lists and pending fields as they are; callers
     * clear those themselves where needed.
     */
    internal fun publishFailure(errorMessageKey: String) {
        updateUiState {
            it.copy(
                isSubmitting = false,
                errorMessageKey = errorMessageKey
            )
        }
    }

    private fun updateMode(isPasswordLogin: Boolean) {
        val state = uiState.value ?: LoginUiState()
        // Refuses SMS in add-account mode, any switch during a request, and a switch to the mode
        // already active.
        if ((state.isAddingAccount && !isPasswordLogin) ||
            state.isSubmitting ||
            state.isSendingSmsCode ||
            state.isPasswordLogin == isPasswordLogin
        ) {
            return
        }
        mutableUiState.value = state.copy(
            isPasswordLogin = isPasswordLogin,
            errorMessageKey = null
        )
    }

    private fun normalizePhone(areaCode: String, phone: String): NormalizedPhone? {
        // Trims the area code, strips one leading "+" and then requires ASCII digits only. For
        // example, " +86 " becomes "86", while "+8a" or "+" yields null.
        val normalizedAreaCode = areaCode.trim().removePrefix("+")
        val normalizedPhone = phone.trim()
        return if (
            normalizedAreaCode.isEmpty() ||
            !normalizedAreaCode.all { it in '0'..'9' } ||
            !isValidLocalPhone(normalizedPhone)
        ) {
            null
        } else {
            NormalizedPhone(normalizedAreaCode, normalizedPhone)
        }
    }

    /**
     * Maps gateway failure codes to error keys. -1003 counts as a network error only when the HTTP
     * status is 500 or more, so 503 gives ERROR_NETWORK but 404 gives the default key. Unlisted
     * codes return the default key passed through resolveTextKey.
     */
    internal fun ApiResult.Failure.toLoginErrorKey(defaultErrorKey: String): String {
        return when (code) {
            -2006 -> ERROR_ACCOUNT_UNAVAILABLE
            -2005, -2003 -> ERROR_PRE_AUTH_INVALID
            -2004 -> ERROR_NO_TENANT
            -2002 -> ERROR_SESSION_SAVE_FAILED
            -1005, -1002 -> ERROR_NETWORK
            -1003 -> if (httpStatus != null && httpStatus >= 500) ERROR_NETWORK else defaultErrorKey
            else -> resolveTextKey(defaultErrorKey)
        }
    }

    /**
     * Every state change goes through this read-transform-write on mutableUiState; as a LiveData
     * value setter it must run on the main thread, where viewModelScope coroutines resume.
     */
    private inline fun updateUiState(transform: (LoginUiState) -> LoginUiState) {
        mutableUiState.value = transform(mutableUiState.value ?: LoginUiState())
    }

    /**
     * Holds the area code without its "+" and the trimmed local number, as checked by
     * normalizePhone.
     */
    private data class NormalizedPhone(
        val areaCode: String,
        val phoneNo: String
    )
}
