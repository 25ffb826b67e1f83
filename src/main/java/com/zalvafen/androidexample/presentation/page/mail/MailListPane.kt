/*
 * Renders a pull-to-refresh mail list pane from MailListUiState, pages in more messages as the
 * user scrolls, and shows a footer for errors, loading or remaining pages. Selection is kept in
 * each row's mutable selected field: rows toggle it, two revision counters force affected rows to
 * recompose, and the mark, delete and move sheets read the selected rows from the current state at
 * the moment they act. The view model does the work, and selection is cleared only when its
 * callback reports completion. A detail activity opened from a row reports star, read,
 * read-receipt and deletion changes back through an activity result, and those changes are patched
 * into the view model.
 */
package com.zalvafen.androidexample.presentation.page.mail

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.common.MyApplication
import com.zalvafen.androidexample.data.mailcore.MailSessionManager
import com.zalvafen.androidexample.presentation.activity.MailSendActivity
import com.zalvafen.androidexample.presentation.page.common.ActionConfirmationBottomSheet
import com.zalvafen.androidexample.presentation.page.maildetail.MailDetailCreateFolderBottomSheet
import com.zalvafen.androidexample.presentation.page.maildetail.MailDetailMoveFolderBottomSheet
import com.zalvafen.androidexample.presentation.viewmodel.MailListRow
import com.zalvafen.androidexample.presentation.viewmodel.MailListUiState
import com.zalvafen.androidexample.presentation.viewmodel.MailListViewModel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Hosts the list, the selection bottom bar, the compose button and four bottom sheets; only the
 * sheet flags and move target are local saveable state, everything else comes from listState or
 * the view model.
 */
@Composable
fun MailListPane(
    listState: MailListUiState?,
    mailListViewModel: MailListViewModel,
    openInDetailPane: Boolean,
    onMessageSelected: () -> Unit = {},
    selectedMessageUid: Long? = null,
    selectionMode: Boolean = false,
    onSelectionModeChanged: (Boolean) -> Unit = {},
    onSelectionStateChanged: () -> Unit = {},
    selectionStateRevision: Int = 0,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Local counter handed to every row with its click and long-press handlers; MailListRowItem
    // reads it so a row whose selected field changed in place still recomposes.
    val selectionRevision = remember { mutableIntStateOf(0) }
    var moveFolderSheetVisible by rememberSaveable { mutableStateOf(false) }
    var createFolderSheetVisible by rememberSaveable { mutableStateOf(false) }
    var markSheetVisible by rememberSaveable { mutableStateOf(false) }
    var deleteSheetVisible by rememberSaveable { mutableStateOf(false) }
    // An empty string means no move target is chosen yet; it is set when the move sheet opens and
    // is changed by the user's pick.
    var selectedMoveFolderPath by rememberSaveable { mutableStateOf("") }
    // Receives the result of a detail activity started from a row; each extra is checked on its
    // own, so one result can update star, read, receipt and deletion together.
    val detailLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val data = result.data ?: return@rememberLauncherForActivityResult
        // The star update is applied only on RESULT_OK with the uid extra present, so the -1
        // default is reached only if the extra holds a non-long value.
        if (result.resultCode == android.app.Activity.RESULT_OK && data.hasExtra("message_starred_uid")) {
            mailListViewModel.updateStarredMessage(
                messageUid = data.getLongExtra("message_starred_uid", -1L),
                starred = data.getBooleanExtra("message_starred", false)
            )
        }
        if (result.resultCode == android.app.Activity.RESULT_OK && data.hasExtra("message_read_uid")) {
            mailListViewModel.updateReadMessage(
                messageUid = data.getLongExtra("message_read_uid", -1L),
                read = data.getBooleanExtra("message_read", false)
            )
        }
        // A null receipt id becomes an empty string rather than skipping the call.
        if (result.resultCode == android.app.Activity.RESULT_OK && data.hasExtra("message_read_receipt_id")) {
            mailListViewModel.updateReadReceiptMessage(
                messageId = data.getStringExtra("message_read_receipt_id").orEmpty()
            )
        }
        // Deletion needs both the true deleted flag and the uid extra; either one alone is
        // ignored.
        if (result.resultCode == android.app.Activity.RESULT_OK && data.getBooleanExtra("message_deleted", false) &&
            data.hasExtra("message_deleted_uid")
        ) {
            mailListViewModel.removeDeletedMessage(
                messageUid = data.getLongExtra("message_deleted_uid", -1L)
            )
        }
    }
    // Keyed on Unit, so the load check runs once each time the pane enters composition, not on
    // every state change.
    LaunchedEffect(Unit) {
        mailListViewModel.loadMailboxIfNeeded()
    }
    // A null listState falls back to a default state so the pane still renders its empty list and
    // footer.
    val state = listState ?: MailListUiState()
    val currentFolder = state.folders.firstOrNull { folder -> folder.path == state.currentFolderPath }
    // When the current path matches no known folder, the flags default to 0 for the selection
    // folder type.
    val currentFolderFlags = currentFolder?.flags ?: 0
    val selectionFolderType = mailSelectionFolderType(
        folderPath = state.currentFolderPath,
        folderFlags = currentFolderFlags
    )
    val lazyListState = rememberLazyListState()
    // Lets the long-lived scroll collector below read the latest state without restarting whenever
    // state changes.
    val currentState = rememberUpdatedState(state)
    // Starts at the current revision so an existing value does not scroll on first show, and is
    // saveable so rotation does not scroll again; e.g. handled 3, state moves to 4, the list
    // animates to the top once and 4 is stored.
    val handledScrollToTopRevision = rememberSaveable {
        mutableLongStateOf(state.scrollToTopRevision)
    }
    LaunchedEffect(state.scrollToTopRevision) {
        if (state.scrollToTopRevision > handledScrollToTopRevision.longValue) {
            handledScrollToTopRevision.longValue = state.scrollToTopRevision
            lazyListState.animateScrollToItem(index = 0)
        }
    }
    // Watch the last visible row and scroll activity to page in more messages
    LaunchedEffect(lazyListState) {
        // Emits the last visible index with the scrolling flag; distinctUntilChanged drops
        // repeats, and collectLatest cancels a previous block if a new pair arrives while it is
        // suspended.
        snapshotFlow {
            // -1 stands for no visible items, such as before the first layout.
            val lastVisible = lazyListState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            lastVisible to lazyListState.isScrollInProgress
        }.distinctUntilChanged()
            .collectLatest { (lastVisibleIndex, isScrolling) ->
                loadMoreIfNeeded(
                    mailListViewModel = mailListViewModel,
                    state = currentState.value,
                    lastVisibleIndex = lastVisibleIndex,
                    isScrolling = isScrolling
                )
            }
    }
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The pull indicator stays hidden while a page is loading, so paging does not look like a
        // full refresh.
        val refreshing = state.isRefreshing && !state.isLoadingMore
        val pullToRefreshState = rememberPullToRefreshState()
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = {
                if (!refreshing) {
                    // The guard stops a second refresh from starting while one is already shown.
                    mailListViewModel.refreshMailbox()
                }
            },
            modifier = Modifier.fillMaxSize(),
            state = pullToRefreshState,
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    state = lazyListState
                ) {
                    // Keys combine folder path and uid, so equal uids from different folders do
                    // not clash; a row in INBOX with uid 42 gets "INBOX/42".
                    items(
                        count = state.rows.size,
                        key = { index -> state.rows[index].let { row -> "${row.folderPath}/${row.message.uid()}" } }
                    ) { index ->
                        MailListRowItem(
                            rows = state.rows,
                            index = index,
                            selectionStateRevision = selectionStateRevision,
                            selectedMessageUid = selectedMessageUid,
                            selectionMode = selectionMode,
                            onSelectionStateChanged = onSelectionStateChanged,
                            mailListViewModel = mailListViewModel,
                            openInDetailPane = openInDetailPane,
                            onMessageSelected = onMessageSelected,
                            detailLauncher = detailLauncher,
                            context = context,
                            onSelectionModeChanged = onSelectionModeChanged,
                            selectionRevision = selectionRevision
                        )
                    }
                    // The empty message is skipped during a refresh, so it does not flash before
                    // rows arrive.
                    if (state.rows.isEmpty() && !state.isRefreshing) {
                        emptyMailListMessage()
                    }
                    // A single footer item: an error takes priority over loading, loading over the
                    // remaining-pages spacer, and with none of these the item is empty.
                    item {
                        when {
                            state.errorMessage != null -> {
                                Text(
                                    text = LanguageManager.text("mail.list.load_failed").replace(
                                        "{error}",
                                        state.errorMessage.orEmpty()
                                    ),
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable {
                                            // Tapping the error text retries by loading the next
                                            // page again.
                                            mailListViewModel.loadMoreMessages()
                                        }
                                        .padding(16.dp),
                                    color = colorResource(R.color.c_9ca3af),
                                    fontSize = 12.sp
                                )
                            }

                            state.isLoadingMore -> {
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 12.dp),
                                    horizontalArrangement = Arrangement.Center,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(16.dp),
                                        color = colorResource(R.color.c_2563eb),
                                        strokeWidth = 2.dp
                                    )
                                    Text(
                                        text = LanguageManager.text("mail.list.loading_more"),
                                        modifier = Modifier.padding(start = 8.dp),
                                        color = colorResource(R.color.c_6b7280),
                                        fontSize = 12.sp
                                    )
                                }
                            }

                            state.canLoadMore -> {
                                // While more pages remain, the footer is given a 1 dp height.
                                Spacer(modifier = Modifier.fillMaxWidth().height(1.dp))
                            }
                        }
                    }
                }
                if (selectionMode) {
                    MailSelectionBottomBar(
                        onMark = { markSheetVisible = true },
                        onDelete = {
                            if (selectedRows(state).isNotEmpty()) {
                                // Delete and move open only with a selection, while mark opens
                                // without one and then offers to act on all messages.
                                deleteSheetVisible = true
                            }
                        },
                        onMove = {
                            if (selectedRows(state).isNotEmpty()) {
                                // The source folder is preselected only when every selected row
                                // shares one folder; rows from INBOX and Archive give an empty
                                // path.
                                selectedMoveFolderPath = selectedRows(state)
                                    .map { it.folderPath }
                                    .distinct()
                                    .singleOrNull()
                                    .orEmpty()
                                moveFolderSheetVisible = true
                            }
                        },
                        folderType = selectionFolderType,
                        hasSelection = selectedRows(state).isNotEmpty()
                    )
                }
            }
        }
        // The compose button is hidden in selection mode so it does not cover the selection bar.
        if (!selectionMode) {
            MailComposeButton(
                onClick = { context.startActivity(Intent(context, MailSendActivity::class.java)) },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 16.dp, bottom = 32.dp)
            )
        }
    }
    if (markSheetVisible) {
        // These values are recomputed on each recomposition of the open sheet, so they follow
        // selection changes.
        val rows = selectedRows(state)
        val hasSelection = rows.isNotEmpty()
        // Starred only when every selected row is starred; a mix offers star rather than unstar.
        val starred = selectedRowsAreStarred(rows)
        // A row counts as read if the 0x1 bit, the one the rows use for read state, is set in
        // either flags or originalFlags; a mixed selection shows both read and unread options.
        val hasRead = rows.any { row -> (row.message.flags() or row.message.originalFlags()) and 0x1 != 0 }
        val hasUnread = rows.any { row -> (row.message.flags() or row.message.originalFlags()) and 0x1 == 0 }
        MailSelectionMarkBottomSheet(
            allMessages = !hasSelection,
            starredTextKey = if (starred) "mail.home.mark.unstar" else "mail.home.mark.star",
            showMarkRead = hasUnread,
            showMarkUnread = hasRead,
            onDismiss = { markSheetVisible = false },
            onMarkStarred = {
                markSheetVisible = false
                mailListViewModel.markSelectedMessages(rows, !starred, onCompleted = { completed ->
                    if (completed) {
                        clearSelection(state, onSelectionModeChanged)
                    }
                })
            },
            onMarkRead = {
                markSheetVisible = false
                if (!hasSelection) {
                    mailListViewModel.markAllMessagesAsRead()
                    // Mark-all has no completion callback, so selection is cleared at once rather
                    // than after success.
                    clearSelection(state, onSelectionModeChanged)
                } else {
                    mailListViewModel.markSelectedMessages(rows, read = true, onCompleted = { completed ->
                        if (completed) {
                            clearSelection(state, onSelectionModeChanged)
                        }
                    })
                }
            },
            onMarkUnread = {
                markSheetVisible = false
                mailListViewModel.markSelectedMessages(rows, read = false, onCompleted = { completed ->
                    if (completed) {
                        clearSelection(state, onSelectionModeChanged)
                    }
                })
            }
        )
    }
    if (deleteSheetVisible) {
        // Trash or junk only changes the wording to permanent deletion; the same deleteMessages
        // call is made either way.
        val permanentDelete = selectionFolderType == MailSelectionFolderType.TrashOrJunk
        ActionConfirmationBottomSheet(
            title = LanguageManager.text(
                if (permanentDelete) "mail.list.delete.forever" else "mail.list.batch_delete"
            ),
            message = LanguageManager.text(
                if (permanentDelete) "mail.list.delete_confirm" else "mail.list.batch_delete_confirm"
            ),
            onDismiss = { deleteSheetVisible = false },
            onContinue = {
                deleteSheetVisible = false
                val rows = selectedRows(state)
                if (rows.isNotEmpty()) {
                    // Rows are read again on confirm, and an empty selection makes no delete call.
                    mailListViewModel.deleteMessages(rows) { completed ->
                        if (completed) {
                            clearSelection(state, onSelectionModeChanged)
                        }
                    }
                }
            }
        )
    }
    if (moveFolderSheetVisible) {
        val folders = state.selectableFolders
        // Derived the same way as the preselected target, so a mixed-folder selection passes an
        // empty current folder path.
        val originalFolderPath = selectedRows(state)
            .map { it.folderPath }
            .distinct()
            .singleOrNull()
            .orEmpty()
        // On confirm the target path is read before the sheet closes, and selection is cleared
        // only if the move reports completion.
        MailDetailMoveFolderBottomSheet(
            folders = folders,
            selectedFolderPath = selectedMoveFolderPath,
            onFolderSelected = { selectedMoveFolderPath = it },
            onCreateFolder = {
                moveFolderSheetVisible = false
                createFolderSheetVisible = true
            },
            onDismiss = { moveFolderSheetVisible = false },
            onConfirm = {
                val rows = selectedRows(state)
                val targetFolderPath = selectedMoveFolderPath
                moveFolderSheetVisible = false
                mailListViewModel.moveMessages(rows, targetFolderPath) { completed ->
                    if (completed) {
                        clearSelection(state, onSelectionModeChanged)
                    }
                }
            },
            currentFolderPath = originalFolderPath
        )
    }
    // Confirming the name reopens the move sheet at once, before the create callback returns; a
    // non-null error is only shown as a toast.
    if (createFolderSheetVisible) {
        MailDetailCreateFolderBottomSheet(
            onDismiss = { createFolderSheetVisible = false },
            onConfirm = { folderName ->
                createFolderSheetVisible = false
                moveFolderSheetVisible = true
                mailListViewModel.createFolder(folderName) { error ->
                    if (error != null) {
                        showError(context, error)
                    }
                }
            }
        )
    }
}

/**
 * One list row: tap opens the mail (or toggles it in selection mode), long press selects it.
 * Drafts and sent mail show their recipients instead of the sender.
 */
@Composable
internal fun MailListRowItem(
    rows: List<MailListRow>,
    index: Int,
    selectionStateRevision: Int,
    selectedMessageUid: Long?,
    selectionMode: Boolean,
    onSelectionStateChanged: () -> Unit,
    mailListViewModel: MailListViewModel,
    openInDetailPane: Boolean,
    onMessageSelected: () -> Unit,
    detailLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    onSelectionModeChanged: (Boolean) -> Unit,
    selectionRevision: MutableIntState
) {
    val row = rows[index]
    // Both revisions are read so a selection changed in place recomposes this row.
    val selectedForAction = (selectionStateRevision + selectionRevision.intValue).let { row.selected }
    val header = row.message.header()
    val sessionManager = MailSessionManager.getInstance()
    // Sent and drafts rows count as outgoing when their folder path equals the session's sent or
    // drafts path.
    val isOutgoing = row.folderPath == sessionManager.sentFolderPath || row.folderPath == sessionManager.draftsFolderPath
    val addresses = if (isOutgoing) header?.to().orEmpty() else listOfNotNull(header?.from())
    // Each address becomes its trimmed display name, else its mailbox, and blank results are
    // dropped; a blank display name with mailbox "box" gives "box", and names are joined with ",
    // ".
    val sender = addresses.mapNotNull { address ->
        address.displayName()?.trim().orEmpty().ifBlank { address.mailbox().orEmpty() }.takeIf(String::isNotBlank)
    }.joinToString(", ")
    // Current and original flags are ORed, so a bit set in either one counts for unread and
    // starred.
    val flags = row.message.flags() or row.message.originalFlags()
    // The subject falls back from the extracted subject to the raw subject to a localized
    // placeholder; the date falls back to the received date; the detail highlight shows only
    // outside selection mode in the detail-pane layout; the receipt badge needs the sent folder
    // and a case-insensitive $MDNReceived custom flag.
    MailMessageItem(
        sender = sender.ifBlank { LanguageManager.text("mail.list.no_recipient") },
        subject = header?.extractedSubject()?.takeIf { it.isNotBlank() }
            ?: header?.subject().orEmpty().ifBlank { LanguageManager.text("mail.detail.subject_fallback") },
        date = formatMailListDate(header?.date() ?: header?.receivedDate()),
        preview = row.preview,
        avatarColor = MyApplication.avatarColor(sender.take(1))?.let { Color(it) } ?: colorResource(R.color.c_2563eb),
        onClick = MailListRowClick(
            selectionMode, row, onSelectionStateChanged, mailListViewModel, openInDetailPane,
            onMessageSelected, detailLauncher, context, selectionRevision
        ),
        avatarText = if (sender.isBlank()) LanguageManager.text("mail.list.no_recipient_avatar") else null,
        onLongClick = MailListRowSelect(selectionMode, onSelectionModeChanged, row, onSelectionStateChanged, selectionRevision),
        selected = !selectionMode && openInDetailPane && row.message.uid() == selectedMessageUid,
        unread = flags and 0x1 == 0,
        starred = flags and 0x4 != 0,
        selectionMode = selectionMode,
        selectedForAction = selectedForAction,
        attachments = row.attachments,
        scheduledDate = row.scheduledAtMillis?.let { formatScheduledMailDate(it) },
        showReadReceiptReceived = row.folderPath == sessionManager.sentFolderPath &&
            row.message.customFlags().orEmpty().any { it.equals("\$MDNReceived", ignoreCase = true) }
    )
}

/**
 * Gives a localized today label plus HH:mm for the current day and MM-dd plus HH:mm otherwise;
 * 14:05 on another day in March gives "03-07 14:05" on the seventh.
 */
private fun formatScheduledMailDate(timeMillis: Long): String {
    val date = Calendar.getInstance().apply { this.timeInMillis = timeMillis }
    val today = Calendar.getInstance()
    val time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(timeMillis))
    // Era and year are compared as well, so the same day of year in a different year is not
    // treated as today.
    val isToday = date.get(Calendar.ERA) == today.get(Calendar.ERA) &&
        date.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
            date.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)
    return if (isToday) {
        "${LanguageManager.text("mail.list.date.today")} $time"
    } else {
        SimpleDateFormat("MM-dd", Locale.getDefault()).format(Date(timeMillis)) + " $time"
    }
}

/**
 * Reads the rows' mutable flags when called, so handlers that call it on click see the selection
 * at that moment.
 */
private fun selectedRows(state: MailListUiState): List<MailListRow> =
    state.rows.filter { row -> row.selected }

/**
 * An empty list returns false, so with nothing selected the mark sheet offers star.
 */
private fun selectedRowsAreStarred(rows: List<MailListRow>): Boolean =
    rows.isNotEmpty() && rows.all { row ->
        (row.message.flags() or row.message.originalFlags()) and 0x4 != 0
    }

/**
 * Clears the selected field in place on the rows of the state passed in, then leaves selection
 * mode through the caller's callback.
 */
private fun clearSelection(
    state: MailListUiState,
    onSelectionModeChanged: (Boolean) -> Unit
) {
    state.rows.forEach { row -> row.selected = false }
    onSelectionModeChanged(false)
}

/**
 * A short toast is the only error display used by the folder creation flow.
 */
private fun showError(context: android.content.Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
