package com.zalvafen.androidexample.presentation.page

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.presentation.page.common.AccountExitConfirmationDialog
import com.zalvafen.androidexample.presentation.page.common.ActionConfirmationBottomSheet
import com.zalvafen.androidexample.presentation.viewmodel.AccountManagementEvent
import com.zalvafen.androidexample.presentation.viewmodel.AccountManagementViewModel

private const val ACCOUNT_MANAGEMENT_BACK_ICON = "account_management_back.png"
private const val ACCOUNT_MANAGEMENT_DELETE_ICON = "account_management_delete.png"
private const val REQUIRED_REMAINING_CORPORATE_ACCOUNT_COUNT = 1
private const val CORPORATE_SECTION_KEY = "corporate"
private const val THIRD_PARTY_SECTION_KEY = "third-party"
private val ACCOUNT_TITLE_BAR_HEIGHT = 44.dp
private val SECTION_HEADER_HEIGHT = 47.dp
private val ACCOUNT_ROW_HEIGHT = 77.dp
private val EMPTY_SECTION_ACTION_HEIGHT = 60.dp
/**
 * The colour is ARGB. The 0x0F alpha is 15/255, about 6% opacity over the row background.
 */
private val SELECTED_ACCOUNT_COLOR = Color(0x0F2563EB)

@Composable
fun AccountManagementRoute(
    onBack: () -> Unit,
    onLoginEnterpriseClick: () -> Unit,
    onAddThirdPartyClick: () -> Unit,
    onThirdPartyAccountActivated: () -> Unit = {},
    onThirdPartyAccountRemoved: () -> Unit = {},
    onAllCorporateAccountsRemoved: () -> Unit = {},
    onEnterpriseAccountClick: (String, Int, Long, Long) -> Unit = { _, _, _, _ -> },
    selectedCorporateEmail: String? = null,
    showBackButton: Boolean = true,
    title: String = LanguageManager.text("settings.title"),
) {
    val context = LocalContext.current
    // Fails fast with an explicit message instead of creating a view model with no owner.
    val accountViewModel: AccountManagementViewModel = viewModel(
        viewModelStoreOwner = LocalViewModelStoreOwner.current
            ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
    )
    val uiState by accountViewModel.uiState.observeAsState()

    // These are saveable, so a removal awaiting confirmation survives a configuration change along
    // with its stage.
    val pendingRemovalEmail = rememberSaveable { mutableStateOf<String?>(null) }
    val pendingRemovalSectionKey = rememberSaveable { mutableStateOf<String?>(null) }
    val pendingRemovalTenantId = rememberSaveable { mutableStateOf<Int?>(null) }
    val pendingRemovalTenantEmailId = rememberSaveable { mutableStateOf<Long?>(null) }
    // Removal needs two confirmations. The stage goes Hidden, then BottomSheet, then Dialog, then
    // back to Hidden. Every cancel or confirm path returns to Hidden and nulls all four pending
    // fields together.
    val removalConfirmStage = rememberSaveable { mutableStateOf(AccountRemovalConfirmStage.Hidden) }

    // Until uiState is first set, both sections render as empty lists.
    val currentAccounts = uiState?.accounts.orEmpty()
    val corporateAccounts = uiState?.corporateAccounts.orEmpty().map { account -> account.toCorporateAccountUiModel() }
    val thirdPartyAccounts = currentAccounts.map { account ->
        account.toManagedAccountUiModel()
    }
    // Only the first active account is treated as selected. If none is active, no third-party row
    // is selected.
    val selectedThirdPartyEmail = currentAccounts.firstOrNull { account -> account.isActive }?.email

    // Keyed on Unit, so accounts load once each time this route enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        accountViewModel.loadAccounts(context)
    }

    LaunchedEffect(uiState?.event) {
        when (uiState?.event) {
            AccountManagementEvent.ACCOUNT_ACTIVATED -> onThirdPartyAccountActivated()
            AccountManagementEvent.THIRD_PARTY_ACCOUNT_REMOVED -> onThirdPartyAccountRemoved()
            AccountManagementEvent.CORPORATE_ACCOUNTS_CHANGED -> {
                // Fires only when no corporate account is left. A null list counts as empty, so
                // the callback also fires if uiState holds no corporate list.
                if (uiState?.corporateAccounts.isNullOrEmpty()) onAllCorporateAccountsRemoved()
            }
            AccountManagementEvent.OPERATION_FAILED -> Toast.makeText(
                context,
                LanguageManager.text("settings.account.operation_failed"),
                Toast.LENGTH_SHORT
            ).show()
            // A null event means there is nothing to consume, so this returns before
            // onEventHandled. Acknowledgement runs only after a real event has been handled.
            null -> return@LaunchedEffect
        }
        // The effect is keyed on the event value, so the same event emitted twice with no change
        // in between would not run this again. Acknowledging it here lets the view model reset it.
        accountViewModel.onEventHandled()
    }

    val openCorporateAccount = remember(onEnterpriseAccountClick) {
        { account: ManagedAccountUiModel ->
            val tenantId = account.tenantId
            val tenantEmailId = account.tenantEmailId
            val userId = account.userId
            // The tap is ignored unless all three ids are present, so a partly filled account
            // opens nothing.
            if (tenantId != null && tenantEmailId != null && userId != null) {
                onEnterpriseAccountClick(account.email, tenantId, tenantEmailId, userId)
            }
        }
    }
    val activateThirdPartyAccount = remember(selectedThirdPartyEmail, accountViewModel, context) {
        { account: ManagedAccountUiModel ->
            if (account.email != selectedThirdPartyEmail) {
                accountViewModel.activateAccount(context, account.email)
            }
        }
    }
    val removeCorporateAccount = remember(
        pendingRemovalEmail,
        pendingRemovalSectionKey,
        pendingRemovalTenantId,
        pendingRemovalTenantEmailId,
        removalConfirmStage
    ) {
        { account: ManagedAccountUiModel ->
            pendingRemovalEmail.value = account.email
            // The tenant ids are copied when the row is tapped, so the later removal does not need
            // the row to still be listed. Either id may be null and is passed through as is.
            pendingRemovalSectionKey.value = CORPORATE_SECTION_KEY
            pendingRemovalTenantId.value = account.tenantId
            pendingRemovalTenantEmailId.value = account.tenantEmailId
            removalConfirmStage.value = AccountRemovalConfirmStage.BottomSheet
        }
    }
    val removeThirdPartyAccount = remember(pendingRemovalEmail, pendingRemovalSectionKey, removalConfirmStage) {
        { account: ManagedAccountUiModel ->
            pendingRemovalEmail.value = account.email
            // Tenant fields are not set here. They are still null because every exit path from a
            // confirmation clears them.
            pendingRemovalSectionKey.value = THIRD_PARTY_SECTION_KEY
            removalConfirmStage.value = AccountRemovalConfirmStage.BottomSheet
        }
    }

    AccountManagementPage(
        corporateAccounts = corporateAccounts,
        thirdPartyAccounts = thirdPartyAccounts,
        onBack = onBack,
        onCorporateAccountClick = openCorporateAccount,
        onLoginEnterpriseClick = onLoginEnterpriseClick,
        onAddThirdPartyClick = onAddThirdPartyClick,
        onThirdPartyAccountClick = activateThirdPartyAccount,
        onCorporateAccountRemoveClick = removeCorporateAccount,
        onThirdPartyAccountRemoveClick = removeThirdPartyAccount,
        canRemoveCorporateAccounts = uiState?.isRemovalInProgress != true &&
            uiState?.isCorporateOperationInProgress != true,
        selectedCorporateEmail = selectedCorporateEmail,
        selectedThirdPartyEmail = selectedThirdPartyEmail,
        showBackButton = showBackButton,
        title = title
    )

    when (removalConfirmStage.value) {
        AccountRemovalConfirmStage.Hidden -> Unit
        AccountRemovalConfirmStage.BottomSheet -> {
            // Keyed on the state holder, which never changes, so one lambda is reused while the
            // sheet is shown.
            val showRemovalDialog = remember(removalConfirmStage) {
                { removalConfirmStage.value = AccountRemovalConfirmStage.Dialog }
            }
            ActionConfirmationBottomSheet(
                title = LanguageManager.text("settings.unbind_sheet_title"),
                message = LanguageManager.text("settings.unbind_sheet_message"),
                onCancel = {
                    removalConfirmStage.value = AccountRemovalConfirmStage.Hidden
                    pendingRemovalEmail.value = null
                    pendingRemovalSectionKey.value = null
                    pendingRemovalTenantId.value = null
                    pendingRemovalTenantEmailId.value = null
                },
                onConfirm = showRemovalDialog
            )
        }
        AccountRemovalConfirmStage.Dialog -> {
            val confirmRemoval = remember(
                removalConfirmStage,
                pendingRemovalEmail,
                pendingRemovalSectionKey,
                pendingRemovalTenantId,
                pendingRemovalTenantEmailId,
                accountViewModel,
                context
            ) {
                {
                    // A null or unknown section key removes nothing, but the pending state is
                    // still reset below.
                    when (pendingRemovalSectionKey.value) {
                        CORPORATE_SECTION_KEY -> accountViewModel.removeCorporateAccount(
                            context,
                            pendingRemovalEmail.value.orEmpty(),
                            pendingRemovalTenantId.value,
                            pendingRemovalTenantEmailId.value
                        )
                        THIRD_PARTY_SECTION_KEY -> accountViewModel.removeThirdPartyAccount(
                            context,
                            pendingRemovalEmail.value.orEmpty()
                        )
                    }
                    // The removal call above reads the pending values before they are cleared.
                    // Resetting them first would send an empty email and null tenant ids.
                    removalConfirmStage.value = AccountRemovalConfirmStage.Hidden
                    pendingRemovalEmail.value = null
                    pendingRemovalSectionKey.value = null
                    pendingRemovalTenantId.value = null
                    pendingRemovalTenantEmailId.value = null
                }
            }
            AccountExitConfirmationDialog(
                onConfirm = confirmRemoval,
                onCancel = {
                    removalConfirmStage.value = AccountRemovalConfirmStage.Hidden
                    pendingRemovalEmail.value = null
                    pendingRemovalSectionKey.value = null
                    pendingRemovalTenantId.value = null
                    pendingRemovalTenantEmailId.value = null
                }
            )
        }
    }
}

private val ACCOUNT_DELETE_ACTION_WIDTH = 100.dp

/**
 * Sample ids follow "corporate:tenantId:tenantEmailId:userId". For example, "corporate:1:2:3"
 * matches tenantId 1, tenantEmailId 2 and userId 3.
 */
@Preview(name = "Figma Multiple Enterprise Accounts", device = Devices.AUTOMOTIVE_1024p)
@Preview(name = "Figma Multiple Enterprise Accounts Phone", showBackground = true, widthDp = 320, heightDp = 540)
@Composable
private fun MultipleEnterpriseAccountManagementPreview() {
    EmailMoonTheme {
        AccountManagementPage(
            corporateAccounts = listOf(
                CorporateAccountUiModel(
                    id = "corporate:1:2:3",
                    email = "admin@company-one.example",
                    displayName = "admin",
                    shortName = "A",
                    tenantId = 1,
                    tenantEmailId = 2,
                    userId = 3
                ),
                CorporateAccountUiModel(
                    id = "corporate:4:5:6",
                    email = "operations@company-two.example",
                    displayName = "operations",
                    shortName = "O",
                    tenantId = 4,
                    tenantEmailId = 5,
                    userId = 6
                )
            ),
            thirdPartyAccounts = listOf(
                ManagedAccountUiModel(
                    email = "sample.user@mail-one.example",
                    displayName = "sample.user",
                    shortName = "S",
                    isCorporate = false,
                    isActive = true
                ),
                ManagedAccountUiModel(
                    email = "sample.user@mail-two.example",
                    displayName = "sample.user",
                    shortName = "S",
                    isCorporate = false,
                    isActive = false
                )
            ),
            onBack = {},
            onAddThirdPartyClick = {},
            selectedCorporateEmail = "operations@company-two.example",
            selectedThirdPartyEmail = "sample.user@mail-one.example",
            showBackButton = true,
            modifier = Modifier.padding(0.dp),
        )
    }
}

@Preview(name = "Figma Single Enterprise Account", device = Devices.AUTOMOTIVE_1024p)
@Preview(name = "Figma Single Enterprise Account Phone", showBackground = true, widthDp = 320, heightDp = 480)
@Composable
private fun SingleEnterpriseAccountManagementPreview() {
    EmailMoonTheme {
        AccountManagementPage(
            corporateAccounts = listOf(
                CorporateAccountUiModel(
                    id = "corporate:1:2:3",
                    email = "admin@company-one.example",
                    displayName = "admin",
                    shortName = "A",
                    tenantId = 1,
                    tenantEmailId = 2,
                    userId = 3
                )
            ),
            thirdPartyAccounts = listOf(
                ManagedAccountUiModel(
                    email = "sample.user@mail-two.example",
                    displayName = "sample.user",
                    shortName = "S",
                    isCorporate = false,
                    isActive = true
                )
            ),
            onBack = {},
            onAddThirdPartyClick = {},
            selectedCorporateEmail = null,
            selectedThirdPartyEmail = "sample.user@mail-two.example",
            showBackButton = true,
            modifier = Modifier.padding(0.dp),
        )
    }
}
