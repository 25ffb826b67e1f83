/*
 * Builds the account settings screen, which lists corporate and third-party mail accounts in two
 * sections, each ending in an add row. AccountManagementRoute connects the screen to
 * AccountManagementViewModel. It loads accounts once, maps the view-model state into
 * ManagedAccountUiModel lists, reacts to one-shot events, and runs a two-step removal
 * confirmation: a bottom sheet first, then a dialog. The pending removal target for that
 * confirmation is kept in saveable state. AccountManagementPage holds no state except which row is
 * swiped open. It passes callbacks down through AccountSection and AccountCard to the rows, and
 * only sections with a delete callback get SwipeRevealAccountRow rows that slide left over a
 * delete button.
 */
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.key
import com.zalvafen.androidexample.presentation.page.common.PageTitleBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.presentation.page.common.AccountExitConfirmationDialog
import com.zalvafen.androidexample.presentation.page.common.ActionConfirmationBottomSheet
import com.zalvafen.androidexample.presentation.viewmodel.AccountManagementEvent
import com.zalvafen.androidexample.presentation.viewmodel.AccountManagementViewModel
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.zalvafen.androidexample.R
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.DraggableAnchors
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.anchoredDraggable
import androidx.compose.foundation.gestures.animateTo
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import com.zalvafen.androidexample.presentation.page.common.AssetImage
import kotlin.math.roundToInt
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.Image
import androidx.compose.ui.layout.ContentScale
import com.zalvafen.androidexample.presentation.page.common.rememberCorporateAvatarImage
import androidx.compose.ui.unit.Dp
import com.zalvafen.androidexample.common.MyApplication
import com.zalvafen.androidexample.data.business.auth.WMailAccountListItem
import com.zalvafen.androidexample.presentation.page.common.toAvatarInitials
import com.zalvafen.androidexample.presentation.viewmodel.ManagedMailAccount
import java.util.Locale

/**
 * Passed to PageTitleBar as the back icon asset name.
 */
private const val ACCOUNT_MANAGEMENT_BACK_ICON = "account_management_back.png"
private const val ACCOUNT_MANAGEMENT_DELETE_ICON = "account_management_delete.png"
/**
 * Corporate rows get a delete callback only while the list holds more than this many accounts.
 * With 2 accounts, 2 > 1, so the rows are swipeable. After one is removed, 1 > 1 is false, so
 * onDeleteClick becomes null and AccountCard falls back to plain rows.
 */
private const val REQUIRED_REMAINING_CORPORATE_ACCOUNT_COUNT = 1
/**
 * Used as the prefix of row keys, for example "corporate:admin@company-one.example", so the same
 * address in both sections gets distinct keys. The pending-removal state also stores it to choose
 * which view-model removal call runs.
 */
private const val CORPORATE_SECTION_KEY = "corporate"
private const val THIRD_PARTY_SECTION_KEY = "third-party"
/**
 * ACCOUNT_ROW_HEIGHT sizes account rows, the swipe container and the add row of a non-empty
 * section. EMPTY_SECTION_ACTION_HEIGHT replaces it for the add row when a section has no accounts.
 */
private val ACCOUNT_TITLE_BAR_HEIGHT = 44.dp
private val SECTION_HEADER_HEIGHT = 47.dp
private val ACCOUNT_ROW_HEIGHT = 77.dp
private val EMPTY_SECTION_ACTION_HEIGHT = 60.dp
/**
 * Drawn over the normal row background only on the row whose email equals the section's selected
 * email.
 */
private val SELECTED_ACCOUNT_COLOR = Color(0x0F2563EB)

/**
 * Stateful entry point that owns the view model and the removal confirmation flow, then renders
 * the stateless AccountManagementPage. The outcome callbacks default to no-ops. A non-null
 * selectedCorporateEmail overrides the view model's current corporate account for highlighting.
 */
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
    // Fails immediately with an error if no ViewModelStoreOwner is in composition. Otherwise
    // viewModel returns the instance scoped to that owner, so it survives recomposition and
    // configuration changes.
    val accountViewModel: AccountManagementViewModel = viewModel(
        viewModelStoreOwner = LocalViewModelStoreOwner.current
            ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
    )
    // Null until the LiveData first emits, which is why every read below goes through ?. and
    // orEmpty.
    val uiState by accountViewModel.uiState.observeAsState()

    // The pending target and stage use rememberSaveable, so an open sheet or dialog survives
    // configuration change. Email and section key are set for both account kinds; the tenant ids
    // are set only for corporate accounts.
    val pendingRemovalEmail = rememberSaveable { mutableStateOf<String?>(null) }
    val pendingRemovalSectionKey = rememberSaveable { mutableStateOf<String?>(null) }
    val pendingRemovalTenantId = rememberSaveable { mutableStateOf<Int?>(null) }
    val pendingRemovalTenantEmailId = rememberSaveable { mutableStateOf<Long?>(null) }
    val removalConfirmStage = rememberSaveable { mutableStateOf(AccountRemovalConfirmStage.Hidden) }

    val currentAccounts = uiState?.accounts.orEmpty()
    // Corporate rows come from corporateAccounts and third-party rows from accounts. The two lists
    // are mapped by different converters at the end of the file.
    val corporateAccounts = uiState?.corporateAccounts.orEmpty().map { account -> account.toCorporateAccountUiModel() }
    val thirdPartyAccounts = currentAccounts.map { account ->
        account.toManagedAccountUiModel()
    }
    // The highlighted third-party account is the first one flagged active. If none is active this
    // is null, no row is highlighted, and any tapped account gets activated.
    val selectedThirdPartyEmail = currentAccounts.firstOrNull { account -> account.isActive }?.email

    // Keyed on Unit, so accounts load once each time the route enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        accountViewModel.loadAccounts(context)
    }

    // Relaunches whenever the event value changes. Each non-null event is acted on and then
    // reported through onEventHandled. A null event returns before that call.
    LaunchedEffect(uiState?.event) {
        when (uiState?.event) {
            AccountManagementEvent.ACCOUNT_ACTIVATED -> onThirdPartyAccountActivated()
            AccountManagementEvent.THIRD_PARTY_ACCOUNT_REMOVED -> onThirdPartyAccountRemoved()
            AccountManagementEvent.CORPORATE_ACCOUNTS_CHANGED -> {
                // Notifies the caller only when no corporate accounts are left after the change.
                // Other corporate changes just recompose with the new list.
                if (uiState?.corporateAccounts.isNullOrEmpty()) onAllCorporateAccountsRemoved()
            }
            AccountManagementEvent.OPERATION_FAILED -> Toast.makeText(
                context,
                LanguageManager.text("settings.account.operation_failed"),
                Toast.LENGTH_SHORT
            ).show()
            null -> return@LaunchedEffect
        }
        accountViewModel.onEventHandled()
    }

    // The lambda reads uiState through its delegate when it is invoked, so it sees the latest
    // corporate list without uiState being a remember key. A model missing any of the three ids,
    // such as a third-party model built without them, is ignored.
    val openCorporateAccount = remember(onEnterpriseAccountClick, accountViewModel) {
        { account: ManagedAccountUiModel ->
            val tenantId = account.tenantId
            val tenantEmailId = account.tenantEmailId
            val userId = account.userId
            if (tenantId != null && tenantEmailId != null && userId != null) {
                // A company account other than the current one is switched to; the current one
                // opens its settings.
                val otherAccount = uiState?.corporateAccounts
                    ?.firstOrNull { it.tenantEmailId == tenantEmailId && !it.isCurrent }
                // A non-current account with the same tenantEmailId is switched to in the view
                // model. If the matching account is current or none matches, the email and the
                // three ids go to onEnterpriseAccountClick instead.
                if (otherAccount != null) {
                    accountViewModel.switchCorporateAccount(otherAccount)
                } else {
                    onEnterpriseAccountClick(account.email, tenantId, tenantEmailId, userId)
                }
            }
        }
    }
    // Keyed on the active email so the captured comparison value stays current. Tapping the
    // already active account does nothing, which avoids a redundant activation.
    val activateThirdPartyAccount = remember(selectedThirdPartyEmail, accountViewModel, context) {
        { account: ManagedAccountUiModel ->
            if (account.email != selectedThirdPartyEmail) {
                accountViewModel.activateAccount(context, account.email)
            }
        }
    }
    // Neither remove callback deletes anything. Each stores the target and moves the stage to
    // BottomSheet; deletion happens only in confirmRemoval after both confirmations.
    val removeCorporateAccount = remember(
        pendingRemovalEmail,
        pendingRemovalSectionKey,
        pendingRemovalTenantId,
        pendingRemovalTenantEmailId,
        removalConfirmStage
    ) {
        { account: ManagedAccountUiModel ->
            pendingRemovalEmail.value = account.email
            pendingRemovalSectionKey.value = CORPORATE_SECTION_KEY
            pendingRemovalTenantId.value = account.tenantId
            pendingRemovalTenantEmailId.value = account.tenantEmailId
            removalConfirmStage.value = AccountRemovalConfirmStage.BottomSheet
        }
    }
    // Sets only email and section key and leaves the tenant ids as they are. The dismiss and
    // confirm paths below always reset those ids to null.
    val removeThirdPartyAccount = remember(pendingRemovalEmail, pendingRemovalSectionKey, removalConfirmStage) {
        { account: ManagedAccountUiModel ->
            pendingRemovalEmail.value = account.email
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
        onUnbindClick = removeThirdPartyAccount,
        removalEnabled = uiState?.isRemovalInProgress != true &&
            uiState?.isCorporateOperationInProgress != true,
        selectedCorporateEmail = selectedCorporateEmail
            ?: uiState?.corporateAccounts?.firstOrNull { it.isCurrent }?.email,
        selectedThirdPartyEmail = selectedThirdPartyEmail,
        showBackButton = showBackButton,
        title = title
    )

    // Stage sequence: Hidden, then BottomSheet on a remove click, then Dialog on continue, then
    // back to Hidden on confirm or dismiss. Every path back to Hidden also clears all four pending
    // values.
    when (removalConfirmStage.value) {
        AccountRemovalConfirmStage.Hidden -> Unit
        AccountRemovalConfirmStage.BottomSheet -> {
            // Moves only the stage forward and keeps the pending target, so the dialog acts on the
            // account chosen in the sheet.
            val showRemovalDialog = remember(removalConfirmStage) {
                { removalConfirmStage.value = AccountRemovalConfirmStage.Dialog }
            }
            ActionConfirmationBottomSheet(
                title = LanguageManager.text("settings.unbind_sheet_title"),
                message = LanguageManager.text("settings.unbind_sheet_message"),
                onDismiss = {
                    removalConfirmStage.value = AccountRemovalConfirmStage.Hidden
                    pendingRemovalEmail.value = null
                    pendingRemovalSectionKey.value = null
                    pendingRemovalTenantId.value = null
                    pendingRemovalTenantEmailId.value = null
                },
                onContinue = showRemovalDialog
            )
        }
        AccountRemovalConfirmStage.Dialog -> {
            // Keyed on the state holders themselves, so the values are read when the user
            // confirms, not when the lambda is built.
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
                    // The stored section key picks the view-model call. A missing key runs neither
                    // call but still resets the state. Missing ids fall back to 0 and 0L, and a
                    // missing email to orEmpty.
                    when (pendingRemovalSectionKey.value) {
                        CORPORATE_SECTION_KEY -> accountViewModel.removeCorporateAccount(
                            pendingRemovalTenantId.value ?: 0,
                            pendingRemovalTenantEmailId.value ?: 0L
                        )
                        THIRD_PARTY_SECTION_KEY -> accountViewModel.removeAccount(
                            context,
                            pendingRemovalEmail.value.orEmpty()
                        )
                    }
                    // Reset happens right after dispatch, without waiting for the removal result,
                    // so the next removal starts from an empty target.
                    removalConfirmStage.value = AccountRemovalConfirmStage.Hidden
                    pendingRemovalEmail.value = null
                    pendingRemovalSectionKey.value = null
                    pendingRemovalTenantId.value = null
                    pendingRemovalTenantEmailId.value = null
                }
            }
            AccountExitConfirmationDialog(
                onConfirm = confirmRemoval,
                onDismiss = {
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

/**
 * Width of the delete area and also the swipe distance: the Revealed anchor sits at minus this
 * width in pixels.
 */
private val ACCOUNT_DELETE_ACTION_WIDTH = 100.dp

/**
 * Each preview renders on an automotive device and on a 320dp-wide phone frame, with the second
 * corporate account selected.
 */
@Preview(name = "Figma Multiple Enterprise Accounts", device = Devices.AUTOMOTIVE_1024p)
@Preview(name = "Figma Multiple Enterprise Accounts Phone", showBackground = true, widthDp = 320, heightDp = 540)
@Composable
private fun MultipleEnterpriseAccountManagementPreview() {
    MaterialTheme {
        AccountManagementPage(
            corporateAccounts = listOf(
                ManagedAccountUiModel(
                    email = "admin@company-one.example",
                    description = "admin",
                    avatarText = "A",
                    avatarColor = Color(0xFF2563EB),
                    tenantId = 1,
                    tenantEmailId = 2,
                    userId = 3
                ),
                ManagedAccountUiModel(
                    email = "operations@company-two.example",
                    description = "operations",
                    avatarText = "O",
                    avatarColor = Color(0xFF2563EB),
                    tenantId = 4,
                    tenantEmailId = 5,
                    userId = 6
                )
            ),
            thirdPartyAccounts = listOf(
                ManagedAccountUiModel(
                    email = "sample.user@mail-one.example",
                    description = "sample.user",
                    avatarText = "S",
                    avatarColor = Color(0xFF2563EB)
                ),
                ManagedAccountUiModel(
                    email = "sample.user@mail-two.example",
                    description = "sample.user",
                    avatarText = "S",
                    avatarColor = Color(0xFF2563EB)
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

/**
 * Only one corporate account is given, so the corporate section renders plain rows with no delete
 * action. selectedCorporateEmail is null, so no corporate row is highlighted.
 */
@Preview(name = "Figma Single Enterprise Account", device = Devices.AUTOMOTIVE_1024p)
@Preview(name = "Figma Single Enterprise Account Phone", showBackground = true, widthDp = 320, heightDp = 480)
@Composable
private fun SingleEnterpriseAccountManagementPreview() {
    MaterialTheme {
        AccountManagementPage(
            corporateAccounts = listOf(
                ManagedAccountUiModel(
                    email = "admin@company-one.example",
                    description = "admin",
                    avatarText = "A",
                    avatarColor = Color(0xFF2563EB),
                    tenantId = 1,
                    tenantEmailId = 2,
                    userId = 3
                )
            ),
            thirdPartyAccounts = listOf(
                ManagedAccountUiModel(
                    email = "sample.user@mail-two.example",
                    description = "sample.user",
                    avatarText = "S",
                    avatarColor = Color(0xFF2563EB)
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

/**
 * Stateless page apart from the revealed row key. Callers supply lists, selection and callbacks.
 * Callbacks left at their defaults make taps, removals and the enterprise login row do nothing.
 */
@Composable
fun AccountManagementPage(
    corporateAccounts: List<ManagedAccountUiModel>,
    thirdPartyAccounts: List<ManagedAccountUiModel>,
    onBack: () -> Unit,
    onAddThirdPartyClick: () -> Unit,
    selectedCorporateEmail: String?,
    selectedThirdPartyEmail: String?,
    showBackButton: Boolean,
    modifier: Modifier = Modifier,
    onCorporateAccountClick: (ManagedAccountUiModel) -> Unit = {},
    onLoginEnterpriseClick: () -> Unit = {},
    onThirdPartyAccountClick: (ManagedAccountUiModel) -> Unit = {},
    onCorporateAccountRemoveClick: (ManagedAccountUiModel) -> Unit = {},
    title: String = LanguageManager.text("settings.title"),
    removalEnabled: Boolean = true,
    onUnbindClick: (ManagedAccountUiModel) -> Unit = {},
) {
    // Holds at most one row key across both sections. Revealing a row writes its key, which sets
    // isRevealed false on any other row so that row animates closed. Plain remember, so the key is
    // lost on configuration change and all rows start closed.
    var revealedAccountKey by remember { mutableStateOf<String?>(null) }

    // Trailing unbind action of an account row; hides the revealed row before forwarding the unbind.
    val trailingContent: @Composable (ManagedAccountUiModel) -> Unit = { account ->
        UnbindAction(
            account = account,
            enabled = removalEnabled,
            onUnbindClick = { selectedAccount ->
                revealedAccountKey = null
                onUnbindClick(selectedAccount)
            }
        )
    }
    // Both sections sit in one vertically scrolling column, so every row is composed at once
    // rather than lazily.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.c_edf1f7))
            .verticalScroll(rememberScrollState()),
    ) {
        // Uses the fixed 44dp height and the local back icon asset; the back arrow is shown only
        // when showBackButton is true.
        PageTitleBar(
            title = title,
            onBack = onBack,
            showBackButton = showBackButton,
            height = ACCOUNT_TITLE_BAR_HEIGHT,
            backIconName = ACCOUNT_MANAGEMENT_BACK_ICON,
        )
        // The last corporate account cannot be removed, so its row is a plain row.
        AccountSection(
            sectionKey = CORPORATE_SECTION_KEY,
            title = LanguageManager.text("settings.corporate_section"),
            accounts = corporateAccounts,
            onAccountClick = onCorporateAccountClick,
            onDeleteClick = onCorporateAccountRemoveClick
                .takeIf { corporateAccounts.size > REQUIRED_REMAINING_CORPORATE_ACCOUNT_COUNT },
            trailingContent = { EnterpriseAccountArrow() },
            actionText = LanguageManager.text("settings.login_other_enterprise"),
            onActionClick = onLoginEnterpriseClick,
            selectedAccountEmail = selectedCorporateEmail,
            deleteEnabled = removalEnabled,
            revealedAccountKey = revealedAccountKey,
            onRevealedAccountChange = { revealedAccountKey = it },
        )
        // Always passes a delete callback, so third-party rows are always swipeable. Their
        // trailing unbind text offers the same removal by a tap.
        AccountSection(
            sectionKey = THIRD_PARTY_SECTION_KEY,
            title = LanguageManager.text("settings.third_party_section"),
            accounts = thirdPartyAccounts,
            onAccountClick = onThirdPartyAccountClick,
            onDeleteClick = onUnbindClick,
            trailingContent = trailingContent,
            actionText = LanguageManager.text("settings.add_third_party"),
            onActionClick = onAddThirdPartyClick,
            selectedAccountEmail = selectedThirdPartyEmail,
            deleteEnabled = removalEnabled,
            revealedAccountKey = revealedAccountKey,
            onRevealedAccountChange = { revealedAccountKey = it },
        )
    }
}

// One card of account rows: swipeable rows when the section offers a delete action, else plain rows.
@Composable
private fun AccountCard(
    sectionKey: String,
    accounts: List<ManagedAccountUiModel>,
    onAccountClick: (ManagedAccountUiModel) -> Unit,
    onDeleteClick: ((ManagedAccountUiModel) -> Unit)?,
    trailingContent: @Composable (ManagedAccountUiModel) -> Unit,
    selectedAccountEmail: String?,
    deleteEnabled: Boolean,
    revealedAccountKey: String?,
    onRevealedAccountChange: (String?) -> Unit,
) {
    // Rows are stacked in list order, and each row draws its own bottom divider.
    Column(modifier = Modifier.fillMaxWidth()) {
        accounts.forEach { account ->
            val rowKey = "$sectionKey:${account.email.lowercase()}"
            // key ties each row's remembered drag state to its key, so removing one account does
            // not move another row's swipe position onto a neighbour. The email is lowercased, so
            // case differences do not change the key.
            key(rowKey) {
                // A null delete callback means the section offers no removal, so a plain
                // AccountRow is used and cannot be dragged.
                if (onDeleteClick == null) {
                    AccountRow(account, { onAccountClick(account) }, { trailingContent(account) }, account.email == selectedAccountEmail)
                } else {
                    // onReveal marks this row as the revealed one. The conceal lambda clears the
                    // shared key only when it still points at this row, so a row settling closed
                    // cannot close another row the user has just opened.
                    SwipeRevealAccountRow(
                        rowKey, account, { onAccountClick(account) }, { onDeleteClick(account) },
                        { trailingContent(account) }, account.email == selectedAccountEmail,
                        rowKey == revealedAccountKey, deleteEnabled,
                        { onRevealedAccountChange(rowKey) },
                        { if (revealedAccountKey == rowKey) onRevealedAccountChange(null) },
                    )
                }
            }
        }
    }
}

/**
 * Header text, then the account card if there are accounts, then the add row, all on a single
 * background.
 */
@Composable
private fun AccountSection(
    sectionKey: String,
    title: String,
    accounts: List<ManagedAccountUiModel>,
    onAccountClick: (ManagedAccountUiModel) -> Unit,
    onDeleteClick: ((ManagedAccountUiModel) -> Unit)?,
    trailingContent: @Composable (ManagedAccountUiModel) -> Unit,
    actionText: String,
    onActionClick: () -> Unit,
    selectedAccountEmail: String?,
    deleteEnabled: Boolean,
    revealedAccountKey: String?,
    onRevealedAccountChange: (String?) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.c_f8f9fa)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header is 47dp tall with 28dp top padding, so the 16sp line sits near the bottom of
        // that height.
        Text(
            text = title,
            modifier = Modifier
                .fillMaxWidth()
                .height(SECTION_HEADER_HEIGHT)
                .padding(start = 16.dp, top = 28.dp, end = 16.dp),
            color = colorResource(R.color.c_9ca3af),
            fontSize = 12.sp,
            lineHeight = 16.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.92.sp,
        )
        // An empty list skips the card entirely, leaving only the header and the add row.
        if (accounts.isNotEmpty()) {
            AccountCard(
                sectionKey = sectionKey,
                accounts = accounts,
                onAccountClick = onAccountClick,
                onDeleteClick = onDeleteClick,
                trailingContent = trailingContent,
                selectedAccountEmail = selectedAccountEmail,
                deleteEnabled = deleteEnabled,
                revealedAccountKey = revealedAccountKey,
                onRevealedAccountChange = onRevealedAccountChange,
            )
        }

        // Height example: zero accounts gives 60dp (EMPTY_SECTION_ACTION_HEIGHT); one or more
        // accounts gives 77dp, the same as an account row.
        AddAccountRow(
            text = actionText,
            height = if (accounts.isEmpty()) {
                EMPTY_SECTION_ACTION_HEIGHT
            } else {
                ACCOUNT_ROW_HEIGHT
            },
            onClick = onActionClick,
        )
    }
}

/*
 * Account row that slides horizontally over a delete action and animates
 * between its closed and revealed positions.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun SwipeRevealAccountRow(
    accountKey: String,
    account: ManagedAccountUiModel,
    onAccountClick: () -> Unit,
    onDeleteClick: () -> Unit,
    trailingContent: @Composable () -> Unit,
    isSelected: Boolean,
    isRevealed: Boolean,
    enabled: Boolean,
    onReveal: () -> Unit,
    onConceal: () -> Unit,
) {
    // Anchors and offsets are in pixels, so the dp width is converted with the current density. At
    // density 2.0, 100dp becomes 200f, so Revealed sits at -200f.
    val actionWidthPx = with(LocalDensity.current) { ACCOUNT_DELETE_ACTION_WIDTH.toPx() }
    // Closed is at 0 and Revealed is negative. Dragging left moves the row left and exposes the
    // delete area pinned at the end.
    val anchors = remember(actionWidthPx) {
        DraggableAnchors {
            AccountRowRevealValue.Closed at 0f
            AccountRowRevealValue.Revealed at -actionWidthPx
        }
    }
    // Rebuilt when the row key or the pixel width changes, for example after a density change. It
    // starts from isRevealed so a rebuilt state matches what the parent expects.
    val dragState = remember(accountKey, actionWidthPx) {
        AnchoredDraggableState(
            initialValue = if (isRevealed) AccountRowRevealValue.Revealed else AccountRowRevealValue.Closed,
            anchors = anchors,
        )
    }
    val deleteLabel = LanguageManager.text("common.delete")

    // The parent drives the position. When isRevealed flips, for instance because another row was
    // opened, the row animates to the matching anchor.
    LaunchedEffect(isRevealed, actionWidthPx) {
        dragState.animateTo(
            if (isRevealed) AccountRowRevealValue.Revealed else AccountRowRevealValue.Closed,
        )
    }
    // Report the position the row settled on back to the caller.
    LaunchedEffect(dragState.settledValue) {
        // Revealed always reports up. Closed reports only when the parent still marks this row
        // revealed, so the initial settle at Closed triggers no callback.
        when (dragState.settledValue) {
            AccountRowRevealValue.Revealed -> onReveal()
            AccountRowRevealValue.Closed -> if (isRevealed) onConceal()
        }
    }

    // clipToBounds keeps the row from drawing outside the 77dp box while it is offset left over
    // the delete area.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(ACCOUNT_ROW_HEIGHT)
            .background(colorResource(R.color.c_edf1f7))
            .clipToBounds()
            .semantics {
                // While enabled, accessibility services get a delete action. It closes the row,
                // calls the delete callback and returns true to mark it handled. When disabled, no
                // action is set.
                if (enabled) {
                    customActions = listOf(
                        CustomAccessibilityAction(deleteLabel) {
                            onConceal()
                            onDeleteClick()
                            true
                        },
                    )
                }
            }
            .anchoredDraggable(
                state = dragState,
                orientation = Orientation.Horizontal,
                enabled = enabled,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Sits behind the row at the end edge. It shows only as far as the row is dragged left and
        // fills the full row height.
        Box(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .width(ACCOUNT_DELETE_ACTION_WIDTH)
                .fillMaxHeight()
                .background(colorResource(R.color.c_edf1f7)),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .size(54.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(colorResource(R.color.c_e14745))
                    .then(
                        if (enabled && isRevealed) {
                            // Tappable only when enabled and fully revealed. Otherwise its
                            // semantics are cleared so accessibility does not announce a hidden
                            // button; the custom action above covers deletion in that case.
                            Modifier.clickable(
                                onClickLabel = deleteLabel,
                            ) {
                                onConceal()
                                onDeleteClick()
                            }
                        } else {
                            Modifier.clearAndSetSemantics { }
                        },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // Decorative only, with no content description; the delete label comes from the
                // click label or the custom action.
                AssetImage(
                    imageName = "account_management_delete.png",
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                )
            }
        }

        // The offset is read inside the offset lambda during placement, so dragging moves the row
        // without recomposing it.
        AccountRow(
            account = account,
            onClick = {
                if (enabled) {
                    // Tapping a row that has settled open closes it instead of opening the
                    // account. Nothing happens while the row is disabled.
                    if (dragState.settledValue == AccountRowRevealValue.Revealed) {
                        onConceal()
                    } else {
                        onAccountClick()
                    }
                }
            },
            trailingContent = trailingContent,
            isSelected = isSelected,
            enabled = enabled,
            modifier = Modifier.offset { IntOffset(dragState.requireOffset().roundToInt(), 0) },
        )
    }
}



//region Account Row

// Exposes the delete action to accessibility services while the row is enabled.
private fun Modifier.swipeRevealCustomActions(
    enabled: Boolean,
    deleteText: String,
    onConceal: () -> Unit,
    onDeleteClick: () -> Unit
): Modifier = semantics {
    // Always assigns customActions: one delete action while enabled, otherwise an empty list.
    customActions =
        if (enabled) {
            listOf(
                CustomAccessibilityAction(
                    label = deleteText,
                    action = {
                        onConceal()
                        onDeleteClick.invoke()
                        true
                    }
                )
            )
        } else {
            emptyList()
        }
}

// A tap on a revealed (or revealing) row conceals it instead of opening the account.
private fun handleSwipeRevealTap(
    enabled: Boolean,
    dragState: AnchoredDraggableState<AccountRowRevealValue>,
    onConceal: () -> Unit,
    onAccountClick: () -> Unit
) {
    // A disabled row ignores taps entirely, neither closing nor opening.
    if (!enabled) return
    // targetValue covers a row that is still animating open, so a tap during that motion closes it
    // rather than opening the account.
    when {
        dragState.settledValue == AccountRowRevealValue.Revealed ||
            dragState.targetValue == AccountRowRevealValue.Revealed -> onConceal.invoke()

        else -> onAccountClick.invoke()
    }
}

/**
 * Plain account row used on its own and as the sliding layer of swipe rows. enabled only gates the
 * click; the appearance does not change.
 */
@Composable
private fun AccountRow(
    account: ManagedAccountUiModel,
    onClick: () -> Unit,
    trailingContent: @Composable () -> Unit,
    isSelected: Boolean,
    enabled: Boolean = true,
    modifier: Modifier = Modifier
) {
    // Two backgrounds are stacked: the base colour first, then the selection tint or transparent
    // on top, so a selected row shows the tint over the base.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(ACCOUNT_ROW_HEIGHT)
            .background(
                color = colorResource(id = R.color.c_f8f9fa)
            )
            .background(
                color = if (isSelected) SELECTED_ACCOUNT_COLOR else Color.Transparent,
            )
            .clickable(
                enabled = enabled,
                onClick = onClick
            ),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AccountAvatar(
                account = account
            )

            Spacer(Modifier.size(16.dp))

            Column(
                modifier = Modifier.weight(1f)
            ) {
                // Corporate models carry tenantEmailId, so they show the display name first and
                // the email second. Third-party models show the email first and the provider label
                // second. Example: tenantEmailId 2 with description "admin" gives "admin" above
                // "admin@company-one.example".
                val showDescriptionAsTitle = account.tenantEmailId != null

                Text(
                    text = if (showDescriptionAsTitle) {
                        account.description
                    } else {
                        account.email
                    },
                    color = colorResource(id = R.color.c_1f2937),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 20.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Text(
                    text = if (showDescriptionAsTitle) {
                        account.email
                    } else {
                        account.description
                    },
                    color = colorResource(id = R.color.c_6b7280),
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }

            Spacer(Modifier.size(8.dp))

            // Callers supply the arrow for corporate rows and the unbind text for third-party
            // rows.
            trailingContent()
        }

        // The divider is inset 16dp on both sides and drawn over the bottom edge of the row.
        HorizontalDivider(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            thickness = 1.dp,
            color = colorResource(id = R.color.c_171d4b9d)
        )
    }
}

//endregion

// Shows the account's asset icon if it has one, otherwise a coloured tile holding
// the corporate avatar image or, while there is none, the avatar text.
@Composable
private fun AccountAvatar(account: ManagedAccountUiModel) {
    val iconName = account.iconName
    // Called before the iconName check, so it runs on every composition whichever branch is taken.
    // Accounts without a tenantEmailId are looked up with 0L.
    val avatarImage = rememberCorporateAvatarImage(account.tenantEmailId ?: 0L)
    // A non-null iconName takes priority, and the function returns before the coloured tile is
    // built.
    if (iconName != null) {
        AssetImage(
            imageName = iconName,
            contentDescription = null,
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(16.dp)),
        )
        return
    }

    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(account.avatarColor, RoundedCornerShape(16.dp)),
        contentAlignment = Alignment.Center
    ) {
        // A loaded avatar image replaces the initials and is cropped to fill the 40dp rounded
        // tile. While it is null, the avatar text is shown in white.
        if (avatarImage != null) {
            Image(
                bitmap = avatarImage,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            Text(
                text = account.avatarText,
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 20.sp
            )
        }
    }
}

/**
 * Decorative 16dp right arrow with no content description; it is the trailing content of corporate
 * rows.
 */
@Composable
fun EnterpriseAccountArrow() {
    AssetImage(
        imageName = "item_arrow_right.png",
        contentDescription = null,
        modifier = Modifier.size(16.dp),
    )
}

/**
 * Tappable text that forwards the account to onUnbindClick. When disabled it cannot be clicked and
 * switches to the grey colour.
 */
@Composable
private fun UnbindAction(
    account: ManagedAccountUiModel,
    enabled: Boolean,
    onUnbindClick: (ManagedAccountUiModel) -> Unit
) {
    Text(
        text = LanguageManager.text("settings.unbind"),
        modifier = Modifier.clickable(enabled = enabled) { onUnbindClick(account) },
        color = colorResource(if (enabled) R.color.c_2563eb else R.color.c_9ca3af),
        fontSize = 14.sp,
        lineHeight = 20.sp
    )
}

/**
 * Full-width clickable row with the add icon and label. It is always enabled, regardless of
 * removal state.
 */
@Composable
private fun AddAccountRow(
    text: String,
    height: Dp,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .background(colorResource(id = R.color.c_f8f9fa))
            .clickable(onClick = onClick),
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 28.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AssetImage(
                imageName = "setting_item_add.png",
                contentDescription = null,
                modifier = Modifier.size(24.dp),
            )
            Text(
                text = text,
                color = colorResource(id = R.color.c_1f2937),
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
        }
        HorizontalDivider(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            thickness = 1.dp,
            color = colorResource(id = R.color.c_171d4b9d),
        )
    }
}

/**
 * Maps a provider key to a localized label and an add-provider icon. An unknown key gets the
 * generic other-email label and a null icon, so AccountAvatar draws the coloured tile instead.
 * Avatar text is the email's first character uppercased with Locale.ROOT. Example:
 * "sample.user@mail-one.example" gives "S", while the colour is looked up with the raw "s".
 */
private fun ManagedMailAccount.toManagedAccountUiModel(): ManagedAccountUiModel {
    return ManagedAccountUiModel(
        email,
        when (providerKey) {
            "NETEASE_126" -> LanguageManager.text("provider.email126")
            "NETEASE_163" -> LanguageManager.text("provider.email163")
            "OUTLOOK" -> LanguageManager.text("provider.outlook")
            "QQ" -> LanguageManager.text("provider.qq")
            "GMAIL" -> LanguageManager.text("provider.gmail")
            "WECOM" -> LanguageManager.text("provider.wecom")
            else -> LanguageManager.text("provider.other_email")
        },
        email.take(1).uppercase(Locale.ROOT),
        MyApplication.avatarColor(email.take(1))?.let { Color(it) } ?: Color(0xFF2563EB),
        when (providerKey) {
            "NETEASE_163" -> "provider_add_163.png"
            "NETEASE_126" -> "provider_add_126.png"
            "QQ" -> "provider_add_qq.png"
            "GMAIL" -> "provider_add_gmail.png"
            "OUTLOOK" -> "provider_add_outlook.png"
            "WECOM" -> "provider_add_wecom.png"
            else -> null
        },
    )
}

private fun WMailAccountListItem.toCorporateAccountUiModel(): ManagedAccountUiModel {
    val displayEmail = email.orEmpty().trim()
    val displayName = userName.orEmpty().trim().ifBlank { displayEmail }
    val avatarText = displayName.toAvatarInitials(fallback = "--")
    return ManagedAccountUiModel(
        displayEmail,
        displayName,
        avatarText,
        MyApplication.avatarColor(avatarText)?.let { Color(it) } ?: Color(0xFF2563EB),
        userId = userId,
        tenantId = tenantId,
        tenantEmailId = tenantEmailId,
    )
}
