/*
 * Shows search in one pane by running its own NavHost with two routes: the result list and the
 * detail of one mail. The list route draws the top bar, the tabs, and either contacts or mail
 * results. Tapping a mail selects it in the list view model, asks the detail view model to load
 * it, and pushes the detail route. The detail route finds the open mail among the shown rows by
 * uid and session folder path, and steps previous or next over those same rows.
 */
package com.zalvafen.androidexample.presentation.page.mailsearch

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.zalvafen.androidexample.data.mailcore.MailSessionManager
import com.zalvafen.androidexample.presentation.adaptive.AdaptiveLayoutState
import com.zalvafen.androidexample.presentation.page.contacts.ContactUiModel
import com.zalvafen.androidexample.presentation.viewmodel.MailDetailUiState
import com.zalvafen.androidexample.presentation.viewmodel.MailDetailViewModel
import com.zalvafen.androidexample.presentation.viewmodel.MailFolderItem
import com.zalvafen.androidexample.presentation.viewmodel.MailListUiState
import com.zalvafen.androidexample.presentation.viewmodel.MailListViewModel

/**
 * These route names are used only inside this page's own NavHost.
 */
private const val SEARCH_LIST_ROUTE = "search/list"
private const val SEARCH_DETAIL_ROUTE = "search/detail"

/**
 * Search page in one pane: the query, tabs and results; a tapped mail opens its detail in place
 * of the list, and back returns to the list.
 */
@Composable
fun MailSearchSinglePanePage(
    query: String,
    searchedQuery: String,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    selectedTab: MailSearchTab,
    onSelectTab: (MailSearchTab) -> Unit,
    contacts: List<ContactUiModel>,
    onContactClick: (ContactUiModel) -> Unit,
    mailListState: LazyListState,
    contactsListState: LazyListState,
    onClose: () -> Unit,
    mailListUiState: MailListUiState?,
    detailUiState: MailDetailUiState?,
    adaptiveState: AdaptiveLayoutState,
    mailListViewModel: MailListViewModel,
    mailDetailViewModel: MailDetailViewModel,
    onReplyMail: () -> Unit,
    onForwardMail: () -> Unit,
    onDeleteMail: () -> Unit,
    onMoreMail: () -> Unit,
    onToggleStar: () -> Unit,
    availableFolders: List<MailFolderItem>,
    selectedFolderPath: String,
    onMoveToFolder: (String) -> Unit,
    onCreateFolder: (String) -> Unit,
    onToggleRead: () -> Unit,
    onReadReceiptAction: (Boolean) -> Unit,
    onReplyAll: () -> Unit,
    onRecallMail: () -> Unit,
    onEditDraft: () -> Unit
) {
    // The controller lives with this page's composition, so its back stack starts at the list
    // whenever the page enters composition again.
    val navController = rememberNavController()
    // Same rule as the two-pane page: results only while the query is the searched one.
    val rows = if (query.isNotBlank() && query.trim() == searchedQuery) {
        // A null list state gives no rows, the same as a query that doesn't match.
        mailListUiState?.rows.orEmpty()
    } else {
        emptyList()
    }
    // The open message's folder comes from the session singleton. Rows are matched on folder and
    // uid together, because an IMAP uid is only unique within its folder.
    val sessionFolderPath = MailSessionManager.getInstance().selectedMessageFolderPath
    val selectedUid = detailUiState?.selectedMessageUid
    // The index is -1 when no mail is open, or when the open mail is not among the current rows
    // (for example after the query text changed). selectedRow is then null.
    val currentIndex = rows.indexOfFirst { row ->
        selectedUid == row.message.uid() && row.folderPath == sessionFolderPath
    }
    val selectedRow = rows.getOrNull(currentIndex)
    // Keyed on both objects, so the system back and the pane's back button share one action,
    // rebuilt only if the view model or the controller changes.
    val backToList = remember(mailDetailViewModel, navController) {
        ReturnToSearchListAction(mailDetailViewModel, navController)
    }
    // Serves previous/next on the detail route. It does not navigate, since the detail route is
    // already on top. An index outside the rows, such as -1 or rows.size, returns without doing
    // anything.
    fun openRow(index: Int) {
        val row = rows.getOrNull(index) ?: return
        // Same order as a row tap: select in the list view model first, then load in the detail
        // view model.
        mailListViewModel.selectMessage(row)
        mailDetailViewModel.loadSelectedMail()
    }

    // The list is the start destination; the detail route is reached only through the navigate
    // call in a row tap.
    NavHost(
        navController = navController,
        startDestination = SEARCH_LIST_ROUTE,
        modifier = Modifier.fillMaxSize()
    ) {
        composable(SEARCH_LIST_ROUTE) {
            Column(modifier = Modifier.fillMaxSize().background(Color.White)) {
                // The top bar's back leaves search entirely through onClose; it does not touch
                // this page's back stack.
                MailSearchTopBar(
                    query = query,
                    onQueryChange = onQueryChange,
                    onSearch = onSearch,
                    onBack = onClose
                )
                MailSearchTabs(selectedTab = selectedTab, onTabSelected = onSelectTab)
                // The contacts tab shows the contact list; every other tab shows the mail results.
                if (selectedTab == MailSearchTab.CONTACTS) {
                    // Matches are marked with searchedQuery, the query that produced the results,
                    // not the text being typed.
                    MailSearchContactsList(
                        contacts = contacts,
                        query = searchedQuery,
                        listState = contactsListState,
                        onContactClick = onContactClick,
                        modifier = Modifier.weight(1f)
                    )
                } else {
                    // The selected row is marked by uid and session folder path, the same pair
                    // currentIndex uses. launchSingleTop stops a quick second tap from stacking
                    // another detail entry.
                    MailSearchResultsList(
                        rows = rows,
                        query = searchedQuery,
                        selectedUid = selectedUid,
                        selectedFolderPath = sessionFolderPath,
                        onRowClick = { row ->
                            mailListViewModel.selectMessage(row)
                            mailDetailViewModel.loadSelectedMail()
                            navController.navigate(SEARCH_DETAIL_ROUTE) { launchSingleTop = true }
                        },
                        listState = mailListState,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
        composable(SEARCH_DETAIL_ROUTE) {
            // System back on the detail route runs the same action as the pane's own back button.
            BackHandler(onBack = backToList)
            // With 5 rows (lastIndex 4), index 0 allows only next, 3 allows both, and 4 allows
            // only previous. Index -1 allows neither, and row is then null.
            MailSearchDetailPane(
                row = selectedRow,
                detailState = detailUiState,
                adaptiveState = adaptiveState,
                modifier = Modifier.fillMaxSize(),
                onBack = backToList,
                canNavigatePrevious = currentIndex > 0,
                canNavigateNext = currentIndex in 0..<rows.lastIndex,
                onNavigatePrevious = { openRow(currentIndex - 1) },
                onNavigateNext = { openRow(currentIndex + 1) },
                onReply = onReplyMail,
                onForward = onForwardMail,
                onDelete = onDeleteMail,
                onMore = onMoreMail,
                onToggleStarred = onToggleStar,
                folders = availableFolders,
                currentFolderPath = selectedFolderPath,
                onMoveMail = onMoveToFolder,
                onCreateFolder = onCreateFolder,
                onToggleRead = onToggleRead,
                onReadReceiptDecision = onReadReceiptAction,
                onReplyAll = onReplyAll,
                onRecall = onRecallMail,
                onEditDraft = onEditDraft
            )
        }
    }
}

/**
 * Clears the open mail and goes back from its detail to the search results.
 */
internal fun returnToSearchList(mailDetailViewModel: MailDetailViewModel, navController: NavHostController) {
    // The detail view model's open mail is cleared before the pop.
    mailDetailViewModel.clearSelectedMail()
    // This pops the detail entry pushed by a row tap, leaving the result list on top.
    navController.popBackStack()
}
