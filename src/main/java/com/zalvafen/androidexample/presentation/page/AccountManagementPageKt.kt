/*
 * The code runs an account management screen. The route composable watches the view model's state
 * and clears any save, third-party or corporate result three seconds after one appears. Once the
 * initial state is resolved it replays an initial open target a single time. It keeps a pending
 * removal target in saveable state until confirmation sends it to the matching view-model removal
 * call. The page lays out two account sections that share one revealedAccountKey, and the card
 * keys each row by section and lowercased email, so a reveal can be matched to a single row.
 */
package com.zalvafen.androidexample.presentation.page

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.presentation.page.common.PageTitleBar
import com.zalvafen.androidexample.presentation.viewmodel.AccountManagementViewModel
import kotlinx.coroutines.delay

/**
 * The caller's onInitialOpenConsumed is called after the initial target has been passed to the
 * view model, so the caller can stop supplying it.
 */
@Composable
internal fun AccountManagementRoute(
    accountViewModel: AccountManagementViewModel,
    bottomPadding: PaddingValues,
    initialOpenedSectionKey: String,
    initialSelectedEmail: String?,
    initialSelectedTenantId: Int?,
    initialSelectedTenantEmailId: Long?,
    onInitialOpenConsumed: () -> Unit,
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, and
    // otherwise keeps the last value.
    val accountState by accountViewModel.state.collectAsStateWithLifecycle()
    // These four saveable fields together identify the account awaiting removal and survive
    // recreation. Third-party targets use the section key and email, and corporate targets also
    // need the tenant id and tenant email id.
    var pendingRemovalEmail by rememberSaveable { mutableStateOf<String?>(null) }
    var pendingRemovalSectionKey by rememberSaveable { mutableStateOf<String?>(null) }
    var pendingRemovalTenantId by rememberSaveable { mutableStateOf<Int?>(null) }
    var pendingRemovalTenantEmailId by rememberSaveable { mutableStateOf<Long?>(null) }
    var removalConfirmStage by rememberSaveable { mutableStateOf(AccountRemovalConfirmStage.Hidden) }
    val context = LocalContext.current

    // The effect restarts whenever any of the three results changes, so a new result cancels the
    // running wait and starts a fresh three-second timer.
    LaunchedEffect(
        accountState.saveResult,
        accountState.thirdPartyResult,
        accountState.corporateResult,
    ) {
        // With all three results null there is nothing to clear, so the effect ends without
        // calling the view model.
        if (
            accountState.saveResult == null &&
            accountState.thirdPartyResult == null &&
            accountState.corporateResult == null
        ) {
            return@LaunchedEffect
        }
        // The delay is in milliseconds. If a key changes during it, this coroutine is cancelled
        // and clearResults is not reached from this run.
        delay(3_000)
        accountViewModel.clearResults()
    }

    // The effect is keyed on the resolved flag and all initial target values, so it runs again if
    // any of them changes.
    LaunchedEffect(
        accountState.initialResolved,
        initialOpenedSectionKey,
        initialSelectedEmail,
        initialSelectedTenantId,
        initialSelectedTenantEmailId,
    ) {
        // A blank section key, such as "" or "  ", means there is no initial target to open. The
        // effect also waits until the initial state is resolved.
        if (!accountState.initialResolved || initialOpenedSectionKey.isBlank()) {
            return@LaunchedEffect
        }
        // The view model opens the requested section and selection only after its initial state
        // has been resolved.
        accountViewModel.openAccountManagementTarget(
            openedSectionKey = initialOpenedSectionKey,
            selectedEmail = initialSelectedEmail,
            selectedTenantId = initialSelectedTenantId,
            selectedTenantEmailId = initialSelectedTenantEmailId,
        )
        // This is reported after the open call. If the caller then blanks initialOpenedSectionKey,
        // the rerun of this effect returns early.
        onInitialOpenConsumed()
    }

    // The removal target's address is derived again on every recomposition from the current
    // pending fields.
    val pendingRemovalTargetAddress = accountState.resolvePendingRemovalTargetAddress(
        sectionKey = pendingRemovalSectionKey,
        thirdPartyEmail = pendingRemovalEmail,
        tenantId = pendingRemovalTenantId,
        tenantEmailId = pendingRemovalTenantEmailId,
    )

    // Hides the dialog and clears the pending target before removing the confirmed account.
    val confirmRemoval: () -> Unit = {
        val confirmedEmail = pendingRemovalEmail
        val confirmedSectionKey = pendingRemovalSectionKey
        val confirmedTenantId = pendingRemovalTenantId
        val confirmedTenantEmailId = pendingRemovalTenantEmailId
        removalConfirmStage = AccountRemovalConfirmStage.Hidden
        pendingRemovalEmail = null
        pendingRemovalSectionKey = null
        pendingRemovalTenantId = null
        pendingRemovalTenantEmailId = null
        if (confirmedEmail != null) {
            // The pending values were copied into locals before the state was cleared, so these
            // checks use the confirmed target. A non-null email is required for both kinds. Any
            // other section key, or a corporate target missing either tenant id, removes nothing.
            if (confirmedSectionKey == "third-party") {
                accountViewModel.removeAccount(context, confirmedEmail)
            } else if (confirmedSectionKey == "corporate" && confirmedTenantId != null &&
                confirmedTenantEmailId != null
            ) {
                // Corporate removal is identified by the tenant id pair alone, and the email is
                // not passed.
                accountViewModel.removeCorporateAccount(confirmedTenantId, confirmedTenantEmailId)
            }
        }
    }
}

// Lays out the account management screen: a scrollable column with the title bar
// and the corporate and third-party account sections.
@Composable
private fun AccountManagementPage(
    corporateAccounts: List<ManagedAccountUiModel>,
    thirdPartyAccounts: List<ManagedAccountUiModel>,
    onBack: () -> Unit,
    onEnterpriseAccountClick: (ManagedAccountUiModel) -> Unit,
    onLoginEnterpriseClick: () -> Unit,
    onAddThirdPartyClick: () -> Unit,
    onThirdPartyAccountClick: (ManagedAccountUiModel) -> Unit,
    onEnterpriseDeleteClick: (ManagedAccountUiModel) -> Unit,
    onUnbindClick: (ManagedAccountUiModel) -> Unit,
    removalEnabled: Boolean,
    selectedCorporateEmail: String,
    selectedThirdPartyEmail: String,
    showBackButton: Boolean,
    title: String,
) {
    // One saveable reveal key is passed to both sections, so revealing a row in one section
    // replaces any open reveal in the other.
    var revealedAccountKey by rememberSaveable { mutableStateOf<String?>(null) }

    // The Box fills the screen with the page background and anchors the content column at the top.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.c_edf1f7)),
        contentAlignment = Alignment.TopStart,
    ) {
        // The column is capped at 560dp wide and centred, so on wide screens it stays narrow. The
        // title bar and both sections scroll together.
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
        ) {
            // Below the title bar, the corporate section gets a delete callback only when there is
            // more than one corporate account. With exactly one account it passes null and its
            // swipe content is empty.
            PageTitleBar(
                title = title,
                onBack = onBack,
                showBack = showBackButton,
                height = ACCOUNT_TITLE_BAR_HEIGHT,
                titleFontWeight = FontWeight.SemiBold,
                backIconAsset = "account_management_back.png",
                contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 1.dp, bottom = 9.dp),
                backContentDescription = LanguageManager.text("common.back"),
            )

            // 企业区块
            AccountSection(
                key = "corporate",
                title = LanguageManager.text("settings.corporate_section"),
                accounts = corporateAccounts,
                onAccountClick = onEnterpriseAccountClick,
                onDeleteClick = if (corporateAccounts.size > 1) onEnterpriseDeleteClick else null,
                swipeActions = { },
                addLinkText = LanguageManager.text("settings.login_other_enterprise"),
                onAddClick = onLoginEnterpriseClick,
                selectedAddress = selectedCorporateEmail,
                showDeleteIcon = removalEnabled,
                revealedAccountKey = revealedAccountKey,
                onRevealedAccountKeyChange = { revealedAccountKey = it },
            )
            // This is a 12dp gap between the corporate and third-party sections.
            Spacer(modifier = Modifier.height(12.dp))
            // 第三方邮箱区块
            AccountSection(
                key = "third-party",
                title = LanguageManager.text("settings.third_party_section"),
                accounts = thirdPartyAccounts,
                onAccountClick = onThirdPartyAccountClick,
                onDeleteClick = null,
                swipeActions = { account ->
                    if (removalEnabled) {
                        // The unbind action exists only when removal is enabled. Otherwise the
                        // third-party swipe content draws nothing.
                        Box(
                            modifier = Modifier.clickable {
                                // The reveal is cleared before unbinding, so the swiped row closes
                                // as the unbind request starts.
                                revealedAccountKey = null
                                onUnbindClick(account)
                            },
                            contentAlignment = Alignment.Center,
                        ) {
                            BasicText(text = LanguageManager.text("settings.unbind"))
                        }
                    }
                },
                addLinkText = LanguageManager.text("settings.add_third_party"),
                onAddClick = onAddThirdPartyClick,
                selectedAddress = selectedThirdPartyEmail,
                showDeleteIcon = removalEnabled,
                revealedAccountKey = revealedAccountKey,
                onRevealedAccountKeyChange = { revealedAccountKey = it },
            )

            // This is bottom spacing after the last section inside the scrolled content.
            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}

// Lays out one section of managed accounts. Without a delete action each account gets a plain row;
// with one, rows can be swiped to reveal it, and only the row whose key matches
// revealedAccountKey is shown revealed.
@Composable
private fun AccountCard(
    sectionKey: String?,
    accounts: List<ManagedAccountUiModel>,
    onAccountClick: (ManagedAccountUiModel) -> Unit,
    onDeleteClick: ((ManagedAccountUiModel) -> Unit)?,
    trailingContent: @Composable (ManagedAccountUiModel) -> Unit,
    selectedAccountEmail: String?,
    deleteEnabled: Boolean,
    revealedAccountKey: String?,
    onRevealedAccountChange: (String?) -> Unit
) {
    // The column stacks the account rows from the top in list order.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        accounts.forEach { account ->
            val rowKey = "$sectionKey:${account.email.lowercase()}"
            // key ties each row's remembered state to its account key instead of its position, so
            // reordering the list keeps state with the right account.
            key(rowKey) {
                // A null delete callback selects the plain row path, which has no swipe reveal.
                if (onDeleteClick == null) {
                    // The lambda is remembered so the same instance is reused while the account
                    // and callback stay unchanged.
                    val rowClickHandler = remember(account, onAccountClick) {
                        { onAccountClick(account) }
                    }
                    AccountRow(
                        account,
                        rowClickHandler,
                        { trailingContent(account) },
                        account.email == selectedAccountEmail
                    )
                } else {
                    // revealedAccountKey is a remember key so the lambda reads its current value.
                    // A tap while any row is revealed only closes that reveal, and a second tap
                    // then opens the account.
                    val rowClickHandler = remember(
                        account,
                        onAccountClick,
                        revealedAccountKey,
                        onRevealedAccountChange
                    ) {
                        {
                            // A tap while a row is revealed only closes it.
                            if (revealedAccountKey == null) {
                                onAccountClick(account)
                            } else {
                                onRevealedAccountChange(null)
                            }
                        }
                    }
                    // The delete handler is rebuilt only when the account or the delete callback
                    // changes.
                    val deleteClickHandler = remember(account, onDeleteClick) {
                        { onDeleteClick(account) }
                    }
                    // Revealing reports this row's key upward, which replaces whichever row was
                    // revealed before.
                    val revealClickHandler = remember(rowKey, onRevealedAccountChange) {
                        { onRevealedAccountChange(rowKey) }
                    }
                    // A hide request from this row clears the reveal only when this row is the
                    // revealed one.
                    val hideClickHandler = remember(
                        rowKey,
                        revealedAccountKey,
                        onRevealedAccountChange
                    ) {
                        {
                            // Without this check, a row that is not revealed could close another
                            // row's open reveal.
                            if (revealedAccountKey == rowKey) {
                                onRevealedAccountChange(null)
                            }
                        }
                    }
                    // The arguments are positional: key, account, tap, delete, trailing content,
                    // selected flag, revealed flag, delete enabled, reveal and hide.
                    SwipeRevealAccountRow(
                        rowKey,
                        account,
                        rowClickHandler,
                        deleteClickHandler,
                        { trailingContent(account) },
                        account.email == selectedAccountEmail,
                        rowKey == revealedAccountKey,
                        deleteEnabled,
                        revealClickHandler,
                        hideClickHandler
                    )
                }
            }
        }
    }
}
