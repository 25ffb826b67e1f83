/*
 * Builds the app's top-level screen, which switches between mail (tab 0), contacts (tab 1) and
 * settings (tab 2) and picks a rail or a compact column layout from the adaptive layout state.
 * MainPage holds the tab index, the mail selection mode, the child-page flags and both nav
 * controllers, and hands lambdas down so child pages write back into that state. MainTabContent
 * maps a tab index to its page. In the rail layout it is reached only for tabs other than 0 and 1.
 * MailSendStatusPopupHost lays the send status observed from MailSendStatusManager over the
 * content and clears finished statuses after a delay. Opening account management from another tab
 * takes two steps: a flag and the tab change are set first, then an effect navigates once settings
 * is selected.
 */
package com.zalvafen.androidexample.presentation.page

import android.app.Activity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.common.LanguageSelection
import com.zalvafen.androidexample.data.mailcore.MailSendStatus
import com.zalvafen.androidexample.data.mailcore.MailSendStatusManager
import com.zalvafen.androidexample.presentation.adaptive.AdaptiveLayoutState
import com.zalvafen.androidexample.presentation.adaptive.AdaptiveNavigationType
import com.zalvafen.androidexample.presentation.adaptive.rememberAdaptiveLayoutState
import com.zalvafen.androidexample.presentation.page.contacts.ContactsNavigation
import com.zalvafen.androidexample.presentation.page.mail.MailMainBottomBar
import com.zalvafen.androidexample.presentation.page.mail.MailPage
import com.zalvafen.androidexample.presentation.page.mail.MailSendStatusPopup
import com.zalvafen.androidexample.presentation.page.setting.SettingsNavigation
import com.zalvafen.androidexample.presentation.page.setting.navigateToAccountManagement
import com.zalvafen.androidexample.presentation.page.setting.navigateToSettingsRoot
import com.zalvafen.androidexample.presentation.session.WMailLogoutCoordinator
import com.zalvafen.androidexample.presentation.viewmodel.MailDetailViewModel
import com.zalvafen.androidexample.presentation.viewmodel.MailListViewModel
import kotlinx.coroutines.delay

/**
 * Root composable that owns all cross-tab state and chooses the layout branch.
 */
@Composable
fun MainPage(
    mailListViewModel: MailListViewModel,
    mailDetailViewModel: MailDetailViewModel,
) {
    // The navigation type from this state decides between the rail branch and the compact branch
    // below.
    val adaptiveState = rememberAdaptiveLayoutState()
    val isRailLayout = adaptiveState.navigationType == AdaptiveNavigationType.NavigationRail
    // The tab index is saveable, so it survives configuration changes and the Activity recreate
    // triggered by a language change. After a language switch the user stays on settings.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    var mailSelectionMode by rememberSaveable { mutableStateOf(false) }
    // Both controllers are created at this level, so each tab gets the same instance whichever
    // layout branch or tab is composed.
    val settingsNavController = rememberNavController()
    val contactsNavController = rememberNavController()
    // These flags are set by the contacts and settings navigation callbacks. They only decide
    // whether the compact bottom bar is hidden.
    var settingsChildVisible by rememberSaveable { mutableStateOf(false) }
    var contactsChildVisible by rememberSaveable { mutableStateOf(false) }
    // This flag holds a pending account-management request until the effect below consumes it.
    var accountManagementRequested by rememberSaveable { mutableStateOf(false) }
    val context = LocalContext.current
    // The starting value comes from LanguageManager. It changes only through a successful
    // selectLanguage call.
    var selectedLanguage by rememberSaveable {
        mutableStateOf(LanguageManager.currentLanguageSelection())
    }
    // The value is null until the LiveData holds a status. A null status makes the popup host draw
    // nothing.
    val mailSendStatus by MailSendStatusManager.status.observeAsState()
    // After a mail login, the settings back stack returns to its root, the mailbox reloads, and
    // the view jumps to the mail tab.
    val onMailAccountLoginSuccess: () -> Unit = {
        settingsNavController.navigateToSettingsRoot()
        mailListViewModel.reloadMailboxAfterAccountChange()
        selectedTab = 0
    }
    // Removing a third-party account reloads the mailbox but leaves the current tab unchanged.
    val onThirdPartyAccountRemoved: () -> Unit = {
        mailListViewModel.reloadMailboxAfterAccountChange()
    }
    // Child pages of contacts and settings hide the compact bottom bar.
    val compactChildPageWithoutBottomBar =
        (selectedTab == 1 && contactsChildVisible) || (selectedTab == 2 && settingsChildVisible)

    // The effect is keyed on both values, so it re-runs when either changes. It navigates only
    // with tab 2 selected, which is the only time SettingsNavigation is composed. Resetting the
    // flag stops later visits to settings from navigating again. For example, (2, true) navigates
    // and sets false, and the next run with (2, false) does nothing.
    LaunchedEffect(selectedTab, accountManagementRequested) {
        if (selectedTab == 2 && accountManagementRequested) {
            settingsNavController.navigateToAccountManagement()
            accountManagementRequested = false
        }
    }

    // The request sets both the flag and the tab, so the keyed effect above fires on the next
    // composition.
    val openAccountManagement: () -> Unit = {
        accountManagementRequested = true
        selectedTab = 2
    }

    // In the rail layout there is no shared bottom bar here. Each page receives its own
    // tab-switching hooks.
    if (isRailLayout) {
        Box(modifier = Modifier.fillMaxSize()) {
            when (selectedTab) {
                // Mail is rendered directly with showMainNavigation enabled. Tab changes made
                // inside MailPage come back through onMainTabSelected.
                0 -> MailPage(
                    mailListViewModel = mailListViewModel,
                    mailDetailViewModel = mailDetailViewModel,
                    showMainNavigation = true,
                    selectedMainTab = selectedTab,
                    onMainTabSelected = { selectedTab = it },
                    onSelectionModeChanged = { mailSelectionMode = it },
                    onManageAccountsClick = openAccountManagement,
                )
                // Contacts receives the tab bar through its primaryPaneBottomBar slot, so
                // ContactsNavigation decides where it appears.
                1 -> ContactsNavigation(
                    navController = contactsNavController,
                    adaptiveState = adaptiveState,
                    onChildVisibilityChanged = { contactsChildVisible = it },
                    primaryPaneBottomBar = {
                        MailMainBottomBar(
                            selectedTab = selectedTab,
                            onTabSelected = { selectedTab = it },
                        )
                    },
                )
                else -> MainTabContent(
                    selectedTab = selectedTab,
                    adaptiveState = adaptiveState,
                    contactsNavController = contactsNavController,
                    selectedLanguage = selectedLanguage,
                    settingsNavController = settingsNavController,
                    onLanguageSelected = { selection ->
                        if (LanguageManager.selectLanguage(context, selection)) {
                            // The language state is updated and the Activity recreated only when
                            // selectLanguage reports success. If the context is not an Activity,
                            // the recreate is skipped.
                            selectedLanguage = selection
                            (context as? Activity)?.recreate()
                        }
                    },
                    onLogout = { WMailLogoutCoordinator.logout(context) },
                    onMailAccountLoginSuccess = onMailAccountLoginSuccess,
                    onThirdPartyAccountRemoved = onThirdPartyAccountRemoved,
                    onSettingsChildVisibilityChanged = { settingsChildVisible = it },
                    onContactsChildVisibilityChanged = { contactsChildVisible = it },
                    onOpenAccountManagement = openAccountManagement,
                    settingsPrimaryBottomBar = {
                        MailMainBottomBar(
                            selectedTab = selectedTab,
                            onTabSelected = { selectedTab = it },
                        )
                    },
                )
            }
            // The popup is declared after the content inside the Box, so it draws on top, 88.dp
            // above the bottom edge.
            MailSendStatusPopupHost(
                status = mailSendStatus,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 88.dp),
            )
        }
    } else {
        // The compact layout stacks the tab content above an optional shared bottom bar.
        Column(modifier = Modifier.fillMaxSize()) {
            // The 1f weight gives the content all the height the bottom bar does not use.
            Box(modifier = Modifier.weight(1f)) {
                // Only this call passes the mail view models, so MainTabContent renders mail only
                // in the compact layout. Mail's own navigation is hidden while selection mode is
                // on.
                MainTabContent(
                    selectedTab = selectedTab,
                    adaptiveState = adaptiveState,
                    contactsNavController = contactsNavController,
                    selectedLanguage = selectedLanguage,
                    settingsNavController = settingsNavController,
                    onLanguageSelected = { selection ->
                        if (LanguageManager.selectLanguage(context, selection)) {
                            selectedLanguage = selection
                            (context as? Activity)?.recreate()
                        }
                    },
                    onLogout = { WMailLogoutCoordinator.logout(context) },
                    onMailAccountLoginSuccess = onMailAccountLoginSuccess,
                    onThirdPartyAccountRemoved = onThirdPartyAccountRemoved,
                    onSettingsChildVisibilityChanged = { settingsChildVisible = it },
                    onContactsChildVisibilityChanged = { contactsChildVisible = it },
                    onOpenAccountManagement = openAccountManagement,
                    mailListViewModel = mailListViewModel,
                    mailDetailViewModel = mailDetailViewModel,
                    onMailSelectionModeChanged = { mailSelectionMode = it },
                    showCompactMailNavigation = !mailSelectionMode,
                    onMainTabSelected = { selectedTab = it },
                )
                // The offset is 96.dp on the mail tab outside selection mode and 16.dp otherwise.
                // For example, tab 0 while selecting gives 16.dp.
                MailSendStatusPopupHost(
                    status = mailSendStatus,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = if (selectedTab == 0 && !mailSelectionMode) 96.dp else 16.dp),
                )
            }
            // Tab 0 never shows this bar; mail gets its compact navigation through
            // showCompactMailNavigation instead. For example, tab 2 with settingsChildVisible true
            // hides the bar.
            if (selectedTab != 0 && !compactChildPageWithoutBottomBar) {
                MailMainBottomBar(
                    selectedTab = selectedTab,
                    onTabSelected = { selectedTab = it },
                )
            }
        }
    }
}

/**
 * Shows the current send status and schedules the removal of finished ones.
 */
@Composable
private fun MailSendStatusPopupHost(
    status: MailSendStatus?,
    modifier: Modifier = Modifier,
) {
    // A null status draws nothing and starts no timer.
    if (status == null) return
    val currentStatus = status
    // Sending has no timer and stays visible until another status replaces it.
    if (currentStatus != MailSendStatus.Sending) {
        // Finished statuses are cleared after a short delay unless a newer one replaced them.
        LaunchedEffect(currentStatus) {
            // The effect is keyed on the status, so a new status cancels this wait and starts a
            // new one. Leaving composition also cancels it.
            delay(1500)
            // The manager's current value is checked again, so a status that arrived during the
            // 1500 ms is not cleared by the older timer.
            if (MailSendStatusManager.status.value == currentStatus) {
                MailSendStatusManager.clearStatus()
            }
        }
    }
    // The popup is drawn for Sending and for finished statuses alike.
    MailSendStatusPopup(status = currentStatus, modifier = modifier)
}

/**
 * Routes a tab index to its page for both layouts. The optional parameters default so the rail
 * call can leave out the mail view models and the mail callbacks.
 */
@Composable
private fun MainTabContent(
    selectedTab: Int,
    adaptiveState: AdaptiveLayoutState,
    contactsNavController: NavHostController,
    selectedLanguage: LanguageSelection,
    settingsNavController: NavHostController,
    onLanguageSelected: (LanguageSelection) -> Unit,
    onLogout: () -> Unit,
    onMailAccountLoginSuccess: () -> Unit,
    onThirdPartyAccountRemoved: () -> Unit,
    onSettingsChildVisibilityChanged: (Boolean) -> Unit,
    onContactsChildVisibilityChanged: (Boolean) -> Unit,
    onOpenAccountManagement: () -> Unit,
    mailListViewModel: MailListViewModel? = null,
    mailDetailViewModel: MailDetailViewModel? = null,
    onMailSelectionModeChanged: (Boolean) -> Unit = {},
    showCompactMailNavigation: Boolean = false,
    onMainTabSelected: (Int) -> Unit = {},
    settingsPrimaryBottomBar: @Composable () -> Unit = {},
) {
    // A tab value other than 0, 1 or 2 renders nothing.
    when (selectedTab) {
        0 -> {
            // Without both view models, tab 0 stays blank. The rail call never supplies them, but
            // that branch renders mail itself.
            if (mailListViewModel != null && mailDetailViewModel != null) {
                MailPage(
                    mailListViewModel = mailListViewModel,
                    mailDetailViewModel = mailDetailViewModel,
                    showCompactMainNavigation = showCompactMailNavigation,
                    selectedMainTab = selectedTab,
                    onMainTabSelected = onMainTabSelected,
                    onSelectionModeChanged = onMailSelectionModeChanged,
                    onManageAccountsClick = onOpenAccountManagement,
                )
            }
        }
        // No bottom-bar slot is passed here. In the compact layout MainPage draws the bar below
        // the content.
        1 -> ContactsNavigation(
            navController = contactsNavController,
            adaptiveState = adaptiveState,
            onChildVisibilityChanged = onContactsChildVisibilityChanged,
        )
        // settingsPrimaryBottomBar is empty by default in the compact call, because MainPage
        // supplies the bar there. Only the rail call fills it.
        2 -> SettingsNavigation(
            navController = settingsNavController,
            selectedLanguage = selectedLanguage,
            onLanguageSelected = onLanguageSelected,
            {},
            onLogoutConfirmed = onLogout,
            onMailAccountLoginSuccess = onMailAccountLoginSuccess,
            onThirdPartyAccountRemoved = onThirdPartyAccountRemoved,
            onChildVisibilityChanged = onSettingsChildVisibilityChanged,
            primaryPaneBottomBar = settingsPrimaryBottomBar,
        )
    }
}
