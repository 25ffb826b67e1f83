package com.zalvafen.androidexample.presentation.page

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zalvafen.androidexample.presentation.viewmodel.AccountManagementViewModel
import kotlinx.coroutines.delay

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
    val accountState by accountViewModel.state.collectAsStateWithLifecycle()
    // rememberSaveable keeps a pending removal across configuration changes and saved-state
    // restoration.
    var pendingRemovalEmail by rememberSaveable { mutableStateOf<String?>(null) }
    var pendingRemovalSectionKey by rememberSaveable { mutableStateOf<String?>(null) }
    var pendingRemovalTenantId by rememberSaveable { mutableStateOf<Int?>(null) }
    var pendingRemovalTenantEmailId by rememberSaveable { mutableStateOf<Long?>(null) }
    var removalConfirmStage by rememberSaveable { mutableStateOf(AccountRemovalConfirmStage.Hidden) }
    val context = LocalContext.current

    LaunchedEffect(
        accountState.saveResult,
        accountState.thirdPartyResult,
        accountState.corporateResult,
    ) {
        // With no result there is nothing to clear, so no timer runs.
        if (
            accountState.saveResult == null &&
            accountState.thirdPartyResult == null &&
            accountState.corporateResult == null
        ) {
            return@LaunchedEffect
        }
        // Shows a result for three seconds before clearing it. A new result in any of the three
        // keys restarts this effect, which cancels the pending delay, so the timer starts over.
        delay(3_000)
        accountViewModel.clearResults()
    }

    LaunchedEffect(
        accountState.initialResolved,
        initialOpenedSectionKey,
        initialSelectedEmail,
        initialSelectedTenantId,
        initialSelectedTenantEmailId,
    ) {
        // Opening waits until the initial state is resolved. A blank section key means there is no
        // target to open.
        if (!accountState.initialResolved || initialOpenedSectionKey.isBlank()) {
            return@LaunchedEffect
        }
        accountViewModel.openAccountManagementTarget(
            openedSectionKey = initialOpenedSectionKey,
            selectedEmail = initialSelectedEmail,
            selectedTenantId = initialSelectedTenantId,
            selectedTenantEmailId = initialSelectedTenantEmailId,
        )
        // Called only after the target was opened, never on the early return.
        onInitialOpenConsumed()
    }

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
            // The target was copied before clearing. Only "third-party" and "corporate" keys
            // remove anything. A null email, another key, or a corporate target missing either id
            // does nothing.
            if (confirmedSectionKey == "third-party") {
                accountViewModel.removeAccount(context, confirmedEmail)
            } else if (confirmedSectionKey == "corporate" && confirmedTenantId != null &&
                confirmedTenantEmailId != null
            ) {
                accountViewModel.removeCorporateAccount(confirmedTenantId, confirmedTenantEmailId)
            }
        }
    }
}
