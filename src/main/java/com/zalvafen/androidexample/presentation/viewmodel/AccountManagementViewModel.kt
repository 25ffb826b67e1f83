/*
 * Loads and manages two kinds of mail accounts and exposes them in one LiveData state: third-party
 * accounts kept locally in MailAccountStore, and corporate accounts fetched through the login
 * gateway. Public calls launch coroutines on viewModelScope, do store or network work off the main
 * thread, and then hand results to publishCorporateAccounts, publishCorporateFailure or
 * publishThirdPartyAccounts, which write through updateUiState. A single AtomicBoolean lets only
 * one removal of either kind run at a time, and each publish helper copies its value into the
 * state. A one-shot event stays in the state until the UI calls onEventHandled.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.zalvafen.androidexample.data.business.BusinessComponent
import com.zalvafen.androidexample.data.business.auth.WMailAccountListItem
import com.zalvafen.androidexample.data.business.auth.WMailLoginGateway
import com.zalvafen.androidexample.data.business.mailgate.WMailMailGateGateway
import com.zalvafen.androidexample.data.local.MailAccountStore
import com.zalvafen.androidexample.data.network.ApiResult
import com.zalvafen.androidexample.data.network.WMailSessionBusinessEventCenter
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The gateways default to the BusinessComponent repositories, so other implementations can be
 * passed in through the constructor.
 */
class AccountManagementViewModel(
    private val loginGateway: WMailLoginGateway = BusinessComponent.loginRepository,
    private val mailGateGateway: WMailMailGateGateway = BusinessComponent.mailGateRepository
) : BaseViewModel() {
    /**
     * The value is nullable in type, so each reader falls back to a fresh AccountManagementUiState
     * when it is null.
     */
    private val mutableUiState = MutableLiveData(AccountManagementUiState())
    val uiState: LiveData<AccountManagementUiState> = mutableUiState
    /**
     * Shared by removeAccount and removeCorporateAccount: a second removal of either kind is
     * ignored while one is running.
     */
    private val removalInProgress = AtomicBoolean(false)

    fun loadAccounts(context: Context) {
        // Only the application context reaches the launched work, so no Activity is held by a
        // running coroutine.
        val applicationContext = context.applicationContext
        loadThirdPartyAccounts(applicationContext)
        loadCorporateAccounts()
    }

    private fun loadThirdPartyAccounts(context: Context) {
        viewModelScope.launch {
            publishThirdPartyAccounts(context)
        }
    }

    private fun loadCorporateAccounts() {
        val current = mutableUiState.value ?: AccountManagementUiState()
        // Skips the reload while a corporate load or switch is already running, so a second call
        // does not start an overlapping request.
        if (current.isCorporateLoading || current.isCorporateOperationInProgress) return

        updateUiState {
            it.copy(isCorporateLoading = true, isCorporateLoadFailed = false)
        }
        viewModelScope.launch {
            // With no stored session the corporate list is shown as empty rather than as a failed
            // load.
            val hasWMailSession = withContext(Dispatchers.IO) {
                BusinessComponent.sessionStore.currentSession() != null
            }
            if (!hasWMailSession) {
                updateUiState {
                    it.copy(
                        corporateAccounts = emptyList(),
                        isCorporateLoading = false,
                        isCorporateLoadFailed = false
                    )
                }
                return@launch
            }
            publishCorporateAccounts()
        }
    }

    fun switchCorporateAccount(account: WMailAccountListItem) {
        val current = mutableUiState.value ?: AccountManagementUiState()
        if (current.isCorporateOperationInProgress) return
        // Accounts that need a password or have a non-positive tenant id or tenant e-mail id are
        // rejected with only an event, before any in-progress flag is set.
        if (account.needPassword || account.tenantId <= 0 || account.tenantEmailId <= 0L) {
            updateUiState { it.copy(event = AccountManagementEvent.OPERATION_FAILED) }
            return
        }

        updateUiState { it.copy(isCorporateOperationInProgress = true) }
        viewModelScope.launch {
            // An account that is already current skips the gateway switch and only re-initialises
            // its mail session.
            if (account.isCurrent) {
                activateCorporateMailSession(account.email.orEmpty(), account.tenantEmailId)
                return@launch
            }

            // Reads the snapshot taken before the launch, not the state at the time the coroutine
            // runs.
            val currentAccount = current.corporateAccounts.firstOrNull { it.isCurrent }
            // Accounts of the same user only need a tenant e-mail switch.
            val samePerson = (currentAccount?.userId ?: 0L) > 0L &&
                account.userId == currentAccount?.userId
            // samePerson needs a positive user id, so a current account with userId 0 and a target
            // with userId 0 still goes through switchToAccount.
            when (
                val switchResult = if (samePerson) {
                    loginGateway.switchTenantEmail(account.tenantId, account.tenantEmailId)
                } else {
                    loginGateway.switchToAccount(account.tenantId, account.tenantEmailId)
                }
            ) {
                is ApiResult.Failure -> publishCorporateFailure(switchResult.code)
                is ApiResult.Success -> {
                    activateCorporateMailSession(
                        email = switchResult.data.email.orEmpty(),
                        activeTenantEmailId = switchResult.data.tenantEmailId
                    )
                }
            }
        }
    }

    /**
     * On success, starts the background directory sync and reloads the list with
     * ACCOUNT_ACTIVATED. On failure, publishCorporateFailure clears the operation flag that
     * switchCorporateAccount set.
     */
    private suspend fun activateCorporateMailSession(
        email: String,
        activeTenantEmailId: Long
    ) {
        when (val initResult = mailGateGateway.initializeMailSession(email)) {
            is ApiResult.Failure -> publishCorporateFailure(initResult.code)
            is ApiResult.Success -> {
                BusinessComponent.syncDirectoryInBackground()
                publishCorporateAccounts(
                    successEvent = AccountManagementEvent.ACCOUNT_ACTIVATED,
                    activeTenantEmailId = activeTenantEmailId
                )
            }
        }
    }

    fun activateAccount(context: Context, email: String) {
        val applicationContext = context.applicationContext
        viewModelScope.launch {
            val activated = withContext(Dispatchers.IO) {
                MailAccountStore.activateAccount(applicationContext, email)
            }
            val event = if (activated) {
                AccountManagementEvent.ACCOUNT_ACTIVATED
            } else {
                AccountManagementEvent.OPERATION_FAILED
            }
            publishThirdPartyAccounts(applicationContext, event)
        }
    }

    fun removeAccount(context: Context, email: String) {
        // compareAndSet claims the removal slot atomically, so a tap repeated during a removal
        // returns here.
        if (!removalInProgress.compareAndSet(false, true)) return
        updateUiState { it.copy(isRemovalInProgress = true) }

        val applicationContext = context.applicationContext
        viewModelScope.launch {
            val event = try {
                withContext(Dispatchers.IO) {
                    try {
                        val result = MailAccountStore.removeAccount(applicationContext, email)
                        if (result.removed) {
                            AccountManagementEvent.THIRD_PARTY_ACCOUNT_REMOVED
                        } else {
                            AccountManagementEvent.OPERATION_FAILED
                        }
                    } catch (exception: CancellationException) {
                        throw exception
                    } catch (_: Exception) {
                        AccountManagementEvent.OPERATION_FAILED
                    }
                }
            } finally {
                // Cleared in finally, even on cancellation, and before publishing, so the
                // published isRemovalInProgress reads false.
                removalInProgress.set(false)
            }
            publishThirdPartyAccounts(applicationContext, event)
        }
    }

    fun removeCorporateAccount(tenantId: Int, tenantEmailId: Long) {
        if (!removalInProgress.compareAndSet(false, true)) return
        val currentCorporateAccounts = mutableUiState.value?.corporateAccounts.orEmpty()
        // True only when the list holds exactly one entry matching both ids. For example, [(3,
        // 10)] removing (3, 10) gives true, while two entries give false. It is computed before
        // the request, from the current state.
        val removesLastCorporateAccount = currentCorporateAccounts.singleOrNull()?.let { account ->
            account.tenantId == tenantId && account.tenantEmailId == tenantEmailId
        } == true
        updateUiState { it.copy(isRemovalInProgress = true) }
        viewModelScope.launch {
            val result = try {
                loginGateway.removeAccount(tenantId, tenantEmailId)
            } finally {
                // Reset before the result is handled, so the publish helpers read false for
                // isRemovalInProgress.
                removalInProgress.set(false)
            }
            when (result) {
                is ApiResult.Failure -> updateUiState {
                    it.copy(
                        event = if (WMailSessionBusinessEventCenter.handles(result.code)) {
                            null
                        } else {
                            AccountManagementEvent.OPERATION_FAILED
                        },
                        isRemovalInProgress = false
                    )
                }
                is ApiResult.Success -> {
                    // Removing the last account clears the list locally instead of fetching it
                    // again.
                    if (removesLastCorporateAccount) {
                        updateUiState {
                            it.copy(
                                corporateAccounts = emptyList(),
                                event = AccountManagementEvent.CORPORATE_ACCOUNTS_CHANGED,
                                isRemovalInProgress = false,
                                isCorporateLoading = false,
                                isCorporateOperationInProgress = false,
                                isCorporateLoadFailed = false
                            )
                        }
                    } else
                        publishCorporateAccounts(AccountManagementEvent.CORPORATE_ACCOUNTS_CHANGED)
                }
            }
        }
    }


    /**
     * The UI calls this after consuming an event, so the event is not delivered again when the
     * state is observed anew.
     */
    fun onEventHandled() {
        updateUiState { it.copy(event = null) }
    }

    private suspend fun publishCorporateAccounts(
        successEvent: AccountManagementEvent? = null,
        activeTenantEmailId: Long? = null
    ) {
        when (val result = loginGateway.getAccountList()) {
            is ApiResult.Failure -> {
                // Only an activation falls back to the cached list. Any other list failure,
                // including a plain load, is reported as a failed load.
                if (successEvent == AccountManagementEvent.ACCOUNT_ACTIVATED) {
                    // Keep the cached list and mark the activated account as current.
                    val currentAccounts = mutableUiState.value?.corporateAccounts.orEmpty()
                        .map { account ->
                            account.copy(
                                isCurrent = activeTenantEmailId != null &&
                                    account.tenantEmailId == activeTenantEmailId
                            )
                        }
                    updateUiState {
                        it.copy(
                            corporateAccounts = currentAccounts,
                            event = successEvent,
                            isRemovalInProgress = removalInProgress.get(),
                            isCorporateLoading = false,
                            isCorporateOperationInProgress = false,
                            isCorporateLoadFailed = false
                        )
                    }
                } else {
                    publishCorporateFailure(result.code)
                }
            }

            is ApiResult.Success -> updateUiState {
                // Drops entries with a non-positive tenant id or tenant e-mail id or a blank
                // e-mail, then keeps the first of any entries sharing the same (tenantId,
                // tenantEmailId). For example, (3, 10), (3, 10) and (0, 5) reduce to one (3, 10).
                it.copy(
                    corporateAccounts = result.data
                        .asSequence()
                        .filter { account ->
                            account.tenantId > 0 &&
                                account.tenantEmailId > 0L &&
                                !account.email.isNullOrBlank()
                        }
                        .distinctBy { account -> account.tenantId to account.tenantEmailId }
                        .toList(),
                    event = successEvent,
                    isRemovalInProgress = removalInProgress.get(),
                    isCorporateLoading = false,
                    isCorporateOperationInProgress = false,
                    isCorporateLoadFailed = false
                )
            }
        }
    }

    /**
     * Marks the corporate load as failed and clears both the loading and the operation flags, so
     * the UI can retry.
     */
    private fun publishCorporateFailure(code: Int) {
        updateUiState {
            it.copy(
                event = if (WMailSessionBusinessEventCenter.handles(code)) {
                    null
                } else {
                    AccountManagementEvent.OPERATION_FAILED
                },
                isRemovalInProgress = removalInProgress.get(),
                isCorporateLoading = false,
                isCorporateOperationInProgress = false,
                isCorporateLoadFailed = true
            )
        }
    }

    /**
     * Re-reads every stored account on the IO dispatcher. credentialAvailable is true when the
     * stored mark is not blank. The event always replaces the pending one, so a call without an
     * event clears it.
     */
    private suspend fun publishThirdPartyAccounts(
        context: Context,
        event: AccountManagementEvent? = null
    ) {
        val accounts = withContext(Dispatchers.IO) {
            MailAccountStore.allAccounts(context).map { account ->
                ManagedMailAccount(
                    email = account.mail,
                    providerKey = account.providerKey,
                    isActive = account.isActive,
                    credentialAvailable = account.mark.isNotBlank()
                )
            }
        }
        // Leaves the corporate fields untouched, so both lists can load in parallel without
        // overwriting each other.
        updateUiState {
            it.copy(
                accounts = accounts,
                event = event,
                isRemovalInProgress = removalInProgress.get()
            )
        }
    }

    private fun updateUiState(update: (AccountManagementUiState) -> AccountManagementUiState) {
        // Setting value directly requires the main thread. The callers satisfy this because
        // viewModelScope runs on the main dispatcher and withContext returns to it.
        mutableUiState.value = update(mutableUiState.value ?: AccountManagementUiState())
    }
}
