/*
 * Builds a two-pane mail search screen, with a search bar, tabs and either contacts or mail
 * results on one side and the selected message's detail on the other. Result rows come from the
 * list state only when the typed query matches the searched one. The selected row and its position
 * come from matching the detail state's selected uid and the session manager's selected folder
 * path against those rows. Clicking a row and stepping to the previous or next message both call
 * selectMessage on the list view model and then loadSelectedMail on the detail view model.
 */
package com.zalvafen.androidexample.presentation.page.mailsearch

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.zalvafen.androidexample.data.mailcore.MailSessionManager
import com.zalvafen.androidexample.presentation.adaptive.AdaptiveLayoutState
import com.zalvafen.androidexample.presentation.page.common.AdaptivePaneScaffold
import com.zalvafen.androidexample.presentation.page.contacts.ContactUiModel
import com.zalvafen.androidexample.presentation.viewmodel.MailDetailUiState
import com.zalvafen.androidexample.presentation.viewmodel.MailDetailViewModel
import com.zalvafen.androidexample.presentation.viewmodel.MailFolderItem
import com.zalvafen.androidexample.presentation.viewmodel.MailListRow
import com.zalvafen.androidexample.presentation.viewmodel.MailListUiState
import com.zalvafen.androidexample.presentation.viewmodel.MailListViewModel

@Composable
fun MailSearchTwoPanePage(
    query: String,
    searchedQuery: String,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    selectedTab: MailSearchTab,
    onTabSelected: (MailSearchTab) -> Unit,
    contacts: List<ContactUiModel>,
    onContactClick: (ContactUiModel) -> Unit,
    listScrollState: LazyListState,
    contactsScrollState: LazyListState,
    onClose: () -> Unit,
    listState: MailListUiState?,
    detailState: MailDetailUiState?,
    adaptiveState: AdaptiveLayoutState,
    mailListViewModel: MailListViewModel,
    mailDetailViewModel: MailDetailViewModel,
    onReply: () -> Unit = {},
    onForward: () -> Unit = {},
    onDelete: () -> Unit = {},
    onMore: () -> Unit = {},
    onToggleStarred: () -> Unit = {},
    folders: List<MailFolderItem> = emptyList(),
    currentFolderPath: String = "",
    onMoveMail: (String) -> Unit = {},
    onCreateFolder: (String) -> Unit = {},
    onToggleRead: () -> Unit = {},
    onReadReceiptDecision: (Boolean) -> Unit = {},
    onReplyAll: () -> Unit = {},
    onRecall: () -> Unit = {},
    onEditDraft: () -> Unit = {}
) {
    // Results are shown only while the typed query still matches the one that was searched.
    val rows = if (query.isNotBlank() && query.trim() == searchedQuery) {
        listState?.rows.orEmpty()
    } else {
        // Once the query is edited after a search, for example from "invoice" to "invoices", the
        // rows become empty, so no row is selected and the current index drops to -1.
        emptyList()
    }
    // The folder path is part of the match, so two messages with the same uid in different folders
    // are told apart.
    val selectedFolderPath = MailSessionManager.getInstance().selectedMessageFolderPath
    // This is recomputed whenever the rows, the selected uid or the folder path changes, and is
    // null when no row matches.
    val selectedRow = remember(rows, detailState?.selectedMessageUid, selectedFolderPath) {
        rows.firstOrNull { row ->
            detailState?.selectedMessageUid == row.message.uid() && row.folderPath == selectedFolderPath
        }
    }
    val selectedUid = detailState?.selectedMessageUid
    // This uses the same predicate as selectedRow and gives -1 when nothing matches, which turns
    // off both previous and next navigation.
    val currentIndex = rows.indexOfFirst { row -> selectedUid == row.message.uid() && row.folderPath == selectedFolderPath }

    // This is the shared step behind the previous and next callbacks; it takes a position within
    // the current rows.
    fun navigateToMessage(index: Int) {
        // An index outside the rows does nothing, for example -1 when currentIndex is 0, or -2
        // when it is -1.
        val row = rows.getOrNull(index) ?: return
        // loadSelectedMail takes no argument, so it runs after selectMessage has recorded the row.
        mailListViewModel.selectMessage(row)
        mailDetailViewModel.loadSelectedMail()
    }

    // The detail pane is always requested. Next is allowed only for indices 0 to lastIndex minus
    // 1; with 5 rows that is 0..3, and with no rows the range is empty. The navigation lambdas are
    // keyed on currentIndex so they never step from an old position.
    AdaptivePaneScaffold(
        adaptiveState = adaptiveState,
        secondaryPaneVisible = true,
        primaryPane = {
            MailSearchListColumn(
                query = query,
                searchedQuery = searchedQuery,
                onQueryChange = onQueryChange,
                onSearch = onSearch,
                selectedTab = selectedTab,
                onTabSelected = onTabSelected,
                contacts = contacts,
                onContactClick = onContactClick,
                onClose = onClose,
                rows = rows,
                selectedUid = selectedUid,
                selectedFolderPath = selectedFolderPath,
                onRowClick = remember(mailListViewModel, mailDetailViewModel) {
                    { row: MailListRow ->
                        mailListViewModel.selectMessage(row)
                        // This uses the same order as navigateToMessage: the row is selected
                        // first, then its detail is loaded.
                        mailDetailViewModel.loadSelectedMail()
                    }
                },
                listScrollState = listScrollState,
                contactsScrollState = contactsScrollState,
                modifier = Modifier.fillMaxSize()
            )
        },
        secondaryPane = {
            MailSearchDetailPane(
                row = selectedRow,
                detailState = detailState,
                adaptiveState = adaptiveState,
                modifier = Modifier.fillMaxSize(),
                onBack = remember(mailDetailViewModel) { mailDetailViewModel::clearSelectedMail },
                canNavigatePrevious = currentIndex > 0,
                canNavigateNext = currentIndex in 0..<rows.lastIndex,
                onNavigatePrevious = remember(rows, mailListViewModel, mailDetailViewModel, currentIndex) { { navigateToMessage(currentIndex - 1) } },
                onNavigateNext = remember(rows, mailListViewModel, mailDetailViewModel, currentIndex) { { navigateToMessage(currentIndex + 1) } },
                onReply = onReply,
                onForward = onForward,
                onDelete = onDelete,
                onMore = onMore,
                onToggleStarred = onToggleStarred,
                folders = folders,
                currentFolderPath = currentFolderPath,
                onMoveMail = onMoveMail,
                onCreateFolder = onCreateFolder,
                onToggleRead = onToggleRead,
                onReadReceiptDecision = onReadReceiptDecision,
                onReplyAll = onReplyAll,
                onRecall = onRecall,
                onEditDraft = onEditDraft
            )
        }
    )
}

/**
 * Lays out the primary pane: search bar, tabs, then a list chosen by the selected tab.
 */
@Composable
private fun MailSearchListColumn(
    query: String,
    searchedQuery: String,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    selectedTab: MailSearchTab,
    onTabSelected: (MailSearchTab) -> Unit,
    contacts: List<ContactUiModel>,
    onContactClick: (ContactUiModel) -> Unit,
    onClose: () -> Unit,
    rows: List<MailListRow>,
    selectedUid: Long?,
    selectedFolderPath: String?,
    onRowClick: (MailListRow) -> Unit,
    listScrollState: LazyListState,
    contactsScrollState: LazyListState,
    modifier: Modifier
) {
    // The white background covers the whole pane, because the caller passes a fill-max-size
    // modifier.
    Column(
        modifier = modifier.background(Color.White)
    ) {
        // Back from the search bar closes the whole search page through onClose.
        MailSearchTopBar(
            query = query,
            onQueryChange = onQueryChange,
            onSearch = onSearch,
            onBack = onClose
        )
        MailSearchTabs(
            selectedTab = selectedTab,
            onTabSelected = onTabSelected
        )

        // Both lists get searchedQuery, the last submitted query, and not the text still being
        // typed. Their weight of 1 makes them take the height left below the bar and tabs.
        if (selectedTab == MailSearchTab.CONTACTS) {
            MailSearchContactsList(
                contacts = contacts,
                query = searchedQuery,
                listState = contactsScrollState,
                onContactClick = onContactClick,
                modifier = Modifier.weight(1f)
            )
        } else {
            // Every tab other than CONTACTS shows the mail results, with the selected uid and
            // folder path passed along to mark the chosen row.
            MailSearchResultsList(
                rows = rows,
                query = searchedQuery,
                selectedUid = selectedUid,
                selectedFolderPath = selectedFolderPath,
                onRowClick = onRowClick,
                listState = listScrollState,
                modifier = Modifier.weight(1f)
            )
        }
    }
}
