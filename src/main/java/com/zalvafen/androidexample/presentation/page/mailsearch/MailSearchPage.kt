/*
 * Builds the mail search screen, which searches either cached mail or contacts and then shows
 * results and message details. It reads list and detail state from the two view models and
 * contacts from the shared directory repository. The typed query is capped, debounced and trimmed,
 * and then sent to one of the list view model's search calls. A set of effects passes one-shot
 * results from the detail view model, such as deletes, moves, star and read changes, to the list
 * view model, and most of them then call the detail view model's matching handled callback. A
 * selected contact replaces the whole layout; otherwise a single-pane or two-pane page is chosen
 * from the adaptive layout state.
 */
package com.zalvafen.androidexample.presentation.page.mailsearch

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.runtime.collectAsState
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.data.business.BusinessComponent
import com.zalvafen.androidexample.presentation.activity.MailSearchActivity
import com.zalvafen.androidexample.presentation.activity.MailSendActivity
import com.zalvafen.androidexample.presentation.adaptive.AdaptiveContentLayout
import com.zalvafen.androidexample.presentation.adaptive.rememberAdaptiveLayoutState
import com.zalvafen.androidexample.presentation.page.contacts.ContactDetailPage
import com.zalvafen.androidexample.presentation.page.contacts.ContactUiModel
import com.zalvafen.androidexample.presentation.page.contacts.toContactDirectoryUiState
import com.zalvafen.androidexample.presentation.viewmodel.MailDetailViewModel
import com.zalvafen.androidexample.presentation.viewmodel.MailListViewModel
import com.zalvafen.androidexample.presentation.viewmodel.MailReplyForwardMode
import kotlinx.coroutines.delay

/**
 * Upper bound on query length, applied on every edit and to the initial query; pasting 150
 * characters keeps only the first 100.
 */
private const val MAX_SEARCH_QUERY_LENGTH = 100
/**
 * Each change to the query or tab restarts the debounce effect, so typing "a", "ab", "abc" in
 * quick steps runs only one search, 500 ms after the last key.
 */
private const val SEARCH_DEBOUNCE_MILLIS = 500L

@Composable
fun MailSearchPage(
    mailListViewModel: MailListViewModel,
    mailDetailViewModel: MailDetailViewModel,
    initialQuery: String = "",
    participantOnly: Boolean = false,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    val adaptiveState = rememberAdaptiveLayoutState()
    val directoryRepository = BusinessComponent.directoryRepository
    val directoryData by directoryRepository.data.collectAsState()
    val mailListUiState by mailListViewModel.uiState.observeAsState()
    val detailUiState by mailDetailViewModel.uiState.observeAsState()
    // Rebuilt only when the directory data changes; while that data is still null the list is
    // empty.
    val contacts = remember(directoryData) {
        directoryData?.toContactDirectoryUiState()?.allContacts.orEmpty()
    }
    var query by rememberSaveable { mutableStateOf(initialQuery) }
    var searchedQuery by rememberSaveable { mutableStateOf("") }
    // A participant-only search starts on the MAIL tab; any other search starts on CONTACTS.
    var selectedTab by rememberSaveable {
        mutableStateOf(if (participantOnly) MailSearchTab.MAIL else MailSearchTab.CONTACTS)
    }
    // Only the id is saved, so the contact is looked up again in the current list; if that id is
    // no longer in the list, selectedContact is null and the search layout shows.
    var selectedContactId by rememberSaveable { mutableStateOf<String?>(null) }
    val selectedContact = contacts.firstOrNull { it.id == selectedContactId }
    val mailListState = rememberLazyListState()
    val contactsListState = rememberLazyListState()
    // Does nothing when no message is selected in the detail state.
    val openCompose: (MailReplyForwardMode) -> Unit = { mode ->
        detailUiState?.selectedMessageUid?.let { uid ->
            context.startActivity(MailSendActivity.createReplyForwardIntent(context, mode, uid))
        }
    }
    val openComposeForContact: (ContactUiModel) -> Unit = { contact ->
        context.startActivity(MailSendActivity.createComposeIntent(context, contact.displayEmail()))
    }
    // The trailing Unit gives this lambda the type () -> Unit instead of the nullable result of
    // ?.let.
    val openDraftEditor = {
        detailUiState?.selectedMessageUid?.let { uid ->
            context.startActivity(Intent(context, MailSendActivity::class.java).putExtra("edit_message_uid", uid))
        }
        Unit
    }
    // Puts the localized action name into the {action} placeholder of the shared "in development"
    // message.
    val showFeatureInDevelopment = { actionKey: String ->
        val actionName = LanguageManager.text(actionKey)
        Toast.makeText(
            context,
            LanguageManager.text("mail.detail.feature_in_dev").replace("{action}", actionName),
            Toast.LENGTH_SHORT
        ).show()
    }
    val allFolders = mailListUiState?.selectableFolders.orEmpty()
    val selectedMessageFolderPath = detailUiState?.selectedMessageFolderPath.orEmpty()

    // Called by the debounce effect and by the search action. It trims the query and stores the
    // result as searchedQuery in every case, so "  bob " becomes "bob" even on the CONTACTS tab.
    fun search() {
        query.trim().also { keyword ->
            searchedQuery = keyword
            if (selectedTab == MailSearchTab.CONTACTS) {
                // search is a local function and also is inline, so this return leaves search
                // itself; the CONTACTS tab makes no view-model call.
                return
            }
            // An empty or whitespace-only query only resets searchedQuery to "" and starts no mail
            // search.
            if (keyword.isNotEmpty()) {
                // Participant-only mode searches by conversation, not by general message text.
                if (participantOnly) {
                    mailListViewModel.searchCachedMessagesByConversation(keyword)
                } else {
                    mailListViewModel.searchCachedMessages(keyword)
                }
            }
        }
    }

    // Runs once for each new deleted uid. A recall toast is shown only when a recall uid is also
    // set; the message is then removed from the result list and the deletion is marked handled.
    LaunchedEffect(detailUiState?.deletedMessageUid) {
        val deletedUid = detailUiState?.deletedMessageUid ?: return@LaunchedEffect
        if (detailUiState?.recallMessageUid != null) {
            Toast.makeText(context, LanguageManager.text("mail.detail.recall_success"), Toast.LENGTH_SHORT).show()
        }
        mailListViewModel.removeDeletedMessage(deletedUid)
        mailDetailViewModel.onDeletionHandled()
    }

    // A message that was moved leaves the results through the same removal call that deletes use.
    LaunchedEffect(detailUiState?.movedMessageUid) {
        val movedUid = detailUiState?.movedMessageUid ?: return@LaunchedEffect
        mailListViewModel.removeDeletedMessage(movedUid)
        mailDetailViewModel.onMoveHandled()
    }

    // Keyed on the flag too, so starring and then unstarring the same message each fire a toast
    // and a list update. The last handled pair is saved so a recreated page does not handle it
    // again.
    var handledStarKey by rememberSaveable { mutableStateOf<String?>(null) }
    LaunchedEffect(detailUiState?.starredMessageUid, detailUiState?.isStarred) {
        val starredUid = detailUiState?.starredMessageUid ?: return@LaunchedEffect
        val isStarred = detailUiState?.isStarred ?: return@LaunchedEffect
        // For example, starring uid 42 gives "42:true" and then unstarring gives "42:false"; the
        // keys differ, so both are handled.
        val starKey = "$starredUid:$isStarred"
        if (starKey == handledStarKey) return@LaunchedEffect
        handledStarKey = starKey
        Toast.makeText(
            context,
            LanguageManager.text(
                if (isStarred) {
                    "mail.detail.star_success"
                } else {
                    "mail.detail.unstar_success"
                }
            ),
            Toast.LENGTH_SHORT
        ).show()
        mailListViewModel.updateStarredMessage(starredUid, isStarred)
    }

    // Keyed on the uid and the flag together, so toggling read on the same message updates the
    // list each time; no handled callback and no saved key are used here.
    LaunchedEffect(detailUiState?.readMessageUid, detailUiState?.isRead) {
        val readUid = detailUiState?.readMessageUid ?: return@LaunchedEffect
        val isRead = detailUiState?.isRead ?: return@LaunchedEffect
        mailListViewModel.updateReadMessage(readUid, isRead)
    }

    // Passes the message id to the list and then acknowledges it, so the same receipt is not
    // applied twice while the key is unchanged.
    LaunchedEffect(detailUiState?.readReceiptReceivedMessageId) {
        val readReceiptReceivedMessageId = detailUiState?.readReceiptReceivedMessageId ?: return@LaunchedEffect
        mailListViewModel.updateReadReceiptMessage(readReceiptReceivedMessageId)
        mailDetailViewModel.onReadReceiptReceivedHandled()
    }

    // No handled call is made, so the toast appears again only when the error text changes or the
    // page enters composition again.
    LaunchedEffect(detailUiState?.errorMessage) {
        val errorMessage = detailUiState?.errorMessage ?: return@LaunchedEffect
        Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show()
    }

    // The feedback text is shown as it stands and then acknowledged through the detail view model.
    LaunchedEffect(detailUiState?.readReceiptFeedback) {
        val readReceiptFeedback = detailUiState?.readReceiptFeedback ?: return@LaunchedEffect
        Toast.makeText(context, readReceiptFeedback, Toast.LENGTH_SHORT).show()
        mailDetailViewModel.onReadReceiptFeedbackHandled()
    }

    // Runs when the page enters composition. It loads the mailbox and cached contacts before any
    // search results can appear.
    LaunchedEffect(Unit) {
        mailListViewModel.loadMailboxIfNeeded()
        directoryRepository.loadCached()
        // The cap is applied only if the user has not yet edited the query; a 120-character
        // initial query becomes 100 characters, and that change restarts the debounce.
        if (initialQuery.isNotBlank() && query == initialQuery) {
            query = initialQuery.take(MAX_SEARCH_QUERY_LENGTH)
        }
    }

    // Debounce: search only after the query and tab have stayed unchanged for a moment.
    LaunchedEffect(query, selectedTab) {
        // The delay is where cancellation happens: a new query or tab cancels this coroutine
        // before search runs.
        delay(SEARCH_DEBOUNCE_MILLIS)
        search()
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        // While a contact is selected its detail page takes the whole surface; editing and
        // deleting are turned off and back clears the selection.
        if (selectedContact != null) {
            ContactDetailPage(
                contact = selectedContact,
                canManage = false,
                onBack = { selectedContactId = null },
                onEdit = { },
                onDeleteConfirmed = { },
                onWriteMail = { openComposeForContact(selectedContact) },
                onViewMails = {
                    context.startActivity(
                        Intent(context, MailSearchActivity::class.java)
                            .putExtra("extra_initial_query", selectedContact.displayEmail())
                            .putExtra("extra_participant_only", true)
                    )
                }
            )
        } else when (adaptiveState.contentLayout) {
            AdaptiveContentLayout.SinglePane -> MailSearchSinglePanePage(
                query = query,
                searchedQuery = searchedQuery,
                onQueryChange = {
                    query = it.take(MAX_SEARCH_QUERY_LENGTH)
                    if (it.isBlank()) {
                        // Cleared at once when the raw text is blank, such as spaces only, without
                        // waiting for the debounce.
                        searchedQuery = ""
                    }
                },
                onSearch = { search() },
                selectedTab = selectedTab,
                onSelectTab = { selectedTab = it },
                contacts = contacts,
                onContactClick = { selectedContactId = it.id },
                mailListState = mailListState,
                contactsListState = contactsListState,
                onClose = onClose,
                mailListUiState = mailListUiState,
                detailUiState = detailUiState,
                adaptiveState = adaptiveState,
                mailListViewModel = mailListViewModel,
                mailDetailViewModel = mailDetailViewModel,
                onReplyMail = { openCompose(MailReplyForwardMode.REPLY) },
                onForwardMail = { openCompose(MailReplyForwardMode.FORWARD) },
                onDeleteMail = mailDetailViewModel::deleteSelectedMail,
                onMoreMail = { showFeatureInDevelopment("mail.detail.more") },
                onToggleStar = mailDetailViewModel::toggleSelectedMailStarred,
                availableFolders = allFolders,
                selectedFolderPath = selectedMessageFolderPath,
                onMoveToFolder = mailDetailViewModel::moveSelectedMailToFolder,
                onCreateFolder = { folderName ->
                    mailListViewModel.createFolder(folderName) { message ->
                        if (message != null) {
                            // The folder callback reports a message only when there is one to
                            // show; null shows nothing.
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                        }
                    }
                },
                onToggleRead = mailDetailViewModel::toggleSelectedMailRead,
                onReadReceiptAction = mailDetailViewModel::handleReadReceipt,
                onReplyAll = { showFeatureInDevelopment("mail.detail.reply_all") },
                onRecallMail = mailDetailViewModel::recallSelectedMail,
                onEditDraft = openDraftEditor
            )
            // Both two-pane layouts use the same page, with parameters that match the single-pane
            // call one for one under other names.
            AdaptiveContentLayout.TwoPane,
            AdaptiveContentLayout.HingeSeparatedTwoPane -> MailSearchTwoPanePage(
                query = query,
                searchedQuery = searchedQuery,
                onQueryChange = {
                    query = it.take(MAX_SEARCH_QUERY_LENGTH)
                    if (it.isBlank()) {
                        // The same capping and blank handling as in the single-pane callback, so
                        // both layouts treat edits the same way.
                        searchedQuery = ""
                    }
                },
                onSearch = { search() },
                selectedTab = selectedTab,
                onTabSelected = { selectedTab = it },
                contacts = contacts,
                onContactClick = { selectedContactId = it.id },
                listScrollState = mailListState,
                contactsScrollState = contactsListState,
                onClose = onClose,
                listState = mailListUiState,
                detailState = detailUiState,
                adaptiveState = adaptiveState,
                mailListViewModel = mailListViewModel,
                mailDetailViewModel = mailDetailViewModel,
                onReply = { openCompose(MailReplyForwardMode.REPLY) },
                onForward = { openCompose(MailReplyForwardMode.FORWARD) },
                onDelete = mailDetailViewModel::deleteSelectedMail,
                onMore = { showFeatureInDevelopment("mail.detail.more") },
                onToggleStarred = mailDetailViewModel::toggleSelectedMailStarred,
                folders = allFolders,
                currentFolderPath = selectedMessageFolderPath,
                onMoveMail = mailDetailViewModel::moveSelectedMailToFolder,
                onCreateFolder = { folderName ->
                    mailListViewModel.createFolder(folderName) { message ->
                        if (message != null) {
                            // Non-null folder-creation messages are shown as a long toast, as in
                            // the single-pane layout.
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                        }
                    }
                },
                onToggleRead = mailDetailViewModel::toggleSelectedMailRead,
                onReadReceiptDecision = mailDetailViewModel::handleReadReceipt,
                onReplyAll = { showFeatureInDevelopment("mail.detail.reply_all") },
                onRecall = mailDetailViewModel::recallSelectedMail,
                onEditDraft = openDraftEditor
            )
        }
    }
}
