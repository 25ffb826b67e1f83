/*
 * Shows the mail screen: it observes the list and detail view models' LiveData as Compose state,
 * wraps everything in a drawer scaffold and chooses one of three bodies. A saveable flag selects
 * the failed-mails page; otherwise the adaptive layout state selects the single-pane or two-pane
 * page. The drawer's openDrawer callback is passed down to both pane pages. A bottom tab bar is
 * added under the body only when compact main navigation is requested.
 */
package com.zalvafen.androidexample.presentation.page.mail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.zalvafen.androidexample.presentation.adaptive.AdaptiveContentLayout
import com.zalvafen.androidexample.presentation.adaptive.rememberAdaptiveLayoutState
import com.zalvafen.androidexample.presentation.viewmodel.MailDetailViewModel
import com.zalvafen.androidexample.presentation.viewmodel.MailListViewModel

@Composable
internal fun MailPage(
    mailListViewModel: MailListViewModel,
    mailDetailViewModel: MailDetailViewModel,
    showMainNavigation: Boolean = false,
    showCompactMainNavigation: Boolean = false,
    selectedMainTab: Int = 0,
    onMainTabSelected: (Int) -> Unit = {},
    onSelectionModeChanged: (Boolean) -> Unit = {},
    onManageAccountsClick: () -> Unit = {},
) {
    val adaptiveState = rememberAdaptiveLayoutState()
    // observeAsState is called without an initial value, so both UI states are null until their
    // LiveData first emits, and the pages receive them as nullable.
    val mailListUiState by mailListViewModel.uiState.observeAsState()
    val mailDetailUiState by mailDetailViewModel.uiState.observeAsState()
    // rememberSaveable keeps this flag across configuration changes. Only the two-pane page's
    // failed-mails click sets it, and the failed page's back action clears it.
    var showMailPageFailedState by rememberSaveable { mutableStateOf(false) }

    // The reload function reference is passed positionally as the scaffold's second argument,
    // between the named adaptiveState and onManageAccountsClick.
    MailDrawerScaffold(
        adaptiveState = adaptiveState,
        mailListViewModel::reloadMailboxAfterAccountChange,
        onManageAccountsClick = onManageAccountsClick,
    ) { openDrawer ->
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // weight(1f) lets the body fill the height left over after the optional bottom bar,
            // which keeps the bar at the bottom of the column.
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.TopStart,
            ) {
                // The branches are checked in order, so a raised failed flag overrides both pane
                // layouts. The single-pane branch never receives the detail state.
                when {
                    showMailPageFailedState -> {
                        MailFailedPage(
                            onBack = { showMailPageFailedState = false },
                        )
                    }

                    adaptiveState.contentLayout == AdaptiveContentLayout.SinglePane -> {
                        MailSinglePanePage(
                            listState = mailListUiState,
                            mailListViewModel = mailListViewModel,
                            onOpenDrawer = openDrawer,
                            onSelectionModeChanged = onSelectionModeChanged,
                        )
                    }

                    else -> {
                        MailTwoPanePage(
                            listState = mailListUiState,
                            detailState = mailDetailUiState,
                            adaptiveState = adaptiveState,
                            mailListViewModel = mailListViewModel,
                            mailDetailViewModel = mailDetailViewModel,
                            showMainNavigation = showMainNavigation,
                            selectedMainTab = selectedMainTab,
                            onMainTabSelected = onMainTabSelected,
                            onOpenDrawer = openDrawer,
                            onFailedMailsClick = {
                                mailDetailViewModel.clearSelectedMail()
                                showMailPageFailedState = true
                            },
                        )
                    }
                }
            }

            if (showCompactMainNavigation) {
                MailMainBottomBar(
                    selectedTab = selectedMainTab,
                    onTabSelected = onMainTabSelected,
                )
            }
        }
    }
}
