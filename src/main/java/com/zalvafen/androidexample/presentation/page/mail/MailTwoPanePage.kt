/*
 * Builds a two-pane mail screen: the message list column fills the primary pane and the selected
 * message's detail fills the secondary pane, both laid out by AdaptivePaneScaffold.
 * LaunchedEffects watch one-shot fields in the detail state (deleted, moved, starred, read,
 * read-receipt) and copy each change into the list view model, then report several of them handled
 * back to the detail view model. Selection mode and a selection revision counter live here and are
 * passed down to the list column. Previous/next navigation in the detail pane finds the selected
 * uid's index in the current rows.
 */
package com.zalvafen.androidexample.presentation.page.mail

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.presentation.activity.MailSearchActivity
import com.zalvafen.androidexample.presentation.activity.MailSendActivity
import com.zalvafen.androidexample.presentation.adaptive.AdaptiveLayoutState
import com.zalvafen.androidexample.presentation.page.common.AdaptivePaneScaffold
import com.zalvafen.androidexample.presentation.viewmodel.MailDetailUiState
import com.zalvafen.androidexample.presentation.viewmodel.MailDetailViewModel
import com.zalvafen.androidexample.presentation.viewmodel.MailListUiState
import com.zalvafen.androidexample.presentation.viewmodel.MailListViewModel
import com.zalvafen.androidexample.presentation.viewmodel.MailReplyForwardMode

@Composable
fun MailTwoPanePage(
    listState: MailListUiState?,
    detailState: MailDetailUiState?,
    adaptiveState: AdaptiveLayoutState,
    mailListViewModel: MailListViewModel,
    mailDetailViewModel: MailDetailViewModel,
    showMainNavigation: Boolean = false,
    selectedMainTab: Int = 0,
    onMainTabSelected: (Int) -> Unit = {},
    onOpenDrawer: () -> Unit,
    onFailedMailsClick: () -> Unit,
) {
    // Counter bumped on every selection change and passed to the list pane. Row flags are assigned
    // in place, so this gives the list a changing input. It uses plain remember, so it restarts at
    // 0 when the page is recreated.
    var selectionStateRevision by remember { mutableIntStateOf(0) }
    // Saved across recreation, unlike the revision counter; the per-row selected flags themselves
    // live in the list state.
    var selectionMode by rememberSaveable { mutableStateOf(false) }
    val context = LocalContext.current
    // A null list state yields no rows, so selectedIndex below becomes -1 and both navigation
    // directions are disabled.
    val rows = listState?.rows.orEmpty()

    // Keyed on the deleted uid only, so a second deletion of the same uid does not rerun this
    // unless the value changes in between.
    LaunchedEffect(detailState?.deletedMessageUid) {
        val deletedMessageUid = detailState?.deletedMessageUid
        if (deletedMessageUid != null) {
            // A recall also arrives through the deletion fields; the success toast is shown only
            // when a recall uid is set alongside the deleted uid.
            if (detailState.recallMessageUid != null) {
                Toast.makeText(context, LanguageManager.text("mail.detail.recall_success"), Toast.LENGTH_SHORT).show()
            }
            // The list row is removed before the detail view model is told the deletion was
            // handled.
            mailListViewModel.removeDeletedMessage(deletedMessageUid)
            mailDetailViewModel.onDeletionHandled()
        }
    }

    LaunchedEffect(detailState?.movedMessageUid) {
        val movedMessageUid = detailState?.movedMessageUid
        if (movedMessageUid != null) {
            // A moved message leaves the current folder, so it is removed from the list the same
            // way a deleted one is.
            mailListViewModel.removeDeletedMessage(movedMessageUid)
            mailDetailViewModel.onMoveHandled()
        }
    }

    // This effect is keyed on both the uid and the flag, so starring and then unstarring the same
    // message fires twice. The state is not cleared here, so the effect reacts only when that pair
    // changes. The last handled pair is saved so a recreated page does not handle it again.
    var handledStarKey by rememberSaveable { mutableStateOf<String?>(null) }
    LaunchedEffect(detailState?.starredMessageUid, detailState?.isStarred) {
        val starredMessageUid = detailState?.starredMessageUid
        val isStarred = detailState?.isStarred
        // For example, starring uid 42 gives "42:true" and unstarring it gives "42:false", so each
        // is handled once.
        val starKey = "$starredMessageUid:$isStarred"
        // An equal key means this pair was already handled, for example before a recreation, so
        // neither the toast nor the list update repeats.
        if (starredMessageUid != null && isStarred != null && starKey != handledStarKey) {
            handledStarKey = starKey
            Toast.makeText(
                context,
                LanguageManager.text(
                    if (isStarred) "mail.detail.star_success" else "mail.detail.unstar_success",
                ),
                Toast.LENGTH_SHORT,
            ).show()
            mailListViewModel.updateStarredMessage(starredMessageUid, isStarred)
        }
    }

    // There is no saved key and no handled callback here, so a recreated page calls
    // updateReadMessage again with the same uid and flag.
    LaunchedEffect(detailState?.readMessageUid, detailState?.isRead) {
        val readMessageUid = detailState?.readMessageUid
        val isRead = detailState?.isRead
        if (readMessageUid != null && isRead != null) {
            mailListViewModel.updateReadMessage(readMessageUid, isRead)
        }
    }

    // Keyed by message id, not by uid, and cleared through the detail view model once the list has
    // been updated.
    LaunchedEffect(detailState?.readReceiptReceivedMessageId) {
        val readReceiptMessageId = detailState?.readReceiptReceivedMessageId
        if (readReceiptMessageId != null) {
            mailListViewModel.updateReadReceiptMessage(readReceiptMessageId)
            mailDetailViewModel.onReadReceiptReceivedHandled()
        }
    }

    // The error is not cleared here, so the same text toasts again only after the value changes or
    // the page is recreated.
    LaunchedEffect(listState?.errorMessage) {
        listState?.errorMessage?.let { message ->
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }

    // Same rule as the list error: the toast reappears only when the detail error value changes.
    LaunchedEffect(detailState?.errorMessage) {
        detailState?.errorMessage?.let { message ->
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }

    // The feedback is consumed right after it is shown, so a later identical message can toast
    // again.
    LaunchedEffect(detailState?.readReceiptFeedback) {
        val feedback = detailState?.readReceiptFeedback
        if (feedback != null) {
            Toast.makeText(context, feedback, Toast.LENGTH_SHORT).show()
            mailDetailViewModel.onReadReceiptFeedbackHandled()
        }
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Color.White,
    ) {
        // The secondary pane is always requested visible, and 0.4 is passed as the primary pane's
        // share of the width when the panes are not separated.
        AdaptivePaneScaffold(
            adaptiveState = adaptiveState,
            secondaryPaneVisible = true,
            unseparatedPrimaryFraction = 0.4f,
            primaryPane = {
                MailListColumn(
                    listState = listState,
                    mailListViewModel = mailListViewModel,
                    mailDetailViewModel = mailDetailViewModel,
                    selectedMessageUid = detailState?.selectedMessageUid,
                    selectionMode = selectionMode,
                    selectionStateRevision = selectionStateRevision,
                    onSelectionStateChanged = { selectionStateRevision += 1 },
                    onSelectionModeChanged = { value -> selectionMode = value },
                    modifier = Modifier.fillMaxSize(),
                    showMainNavigation = showMainNavigation,
                    selectedMainTab = selectedMainTab,
                    onMainTabSelected = onMainTabSelected,
                    onOpenDrawer = onOpenDrawer,
                    onFailedMailsClick = onFailedMailsClick,
                )
            },
            secondaryPane = {
                val selectedIndex = rows.indexOfFirst { row ->
                    row.message.uid() == detailState?.selectedMessageUid
                }
                val selectedRow = rows.firstOrNull { row ->
                    row.message.uid() == detailState?.selectedMessageUid
                }
                val selectedMessage = selectedRow?.message

                MailDetailPane(
                    detailState = detailState,
                    message = selectedMessage,
                    adaptiveState = adaptiveState,
                    modifier = Modifier.fillMaxSize(),
                    onBack = mailDetailViewModel::clearSelectedMail,
                    canNavigatePrevious = selectedIndex > 0,
                    canNavigateNext = selectedIndex in 0 until rows.lastIndex,
                    onNavigatePrevious = {
                        selectedIndex
                            .minus(1)
                            .takeIf { targetIndex ->
                            selectedIndex >= 0 && targetIndex >= 0 && targetIndex < rows.size
                        }
                            ?.let { targetIndex ->
                            mailListViewModel.selectMessage(rows[targetIndex])
                            // The row is selected in the list view model first, then the detail
                            // view model loads it. Both lambdas use selectedIndex from the current
                            // composition, and takeIf rejects targets outside the rows, e.g. index
                            // 0 minus 1.
                            mailDetailViewModel.loadSelectedMail()
                        }
                    },
                    onNavigateNext = {
                        selectedIndex
                            .plus(1)
                            .takeIf { targetIndex ->
                            selectedIndex >= 0 && targetIndex >= 0 && targetIndex < rows.size
                        }
                            ?.let { targetIndex ->
                            mailListViewModel.selectMessage(rows[targetIndex])
                            // With 5 rows, next is enabled only for indexes 0 to 3, because
                            // canNavigateNext uses 0 until lastIndex; with no rows that range is
                            // empty.
                            mailDetailViewModel.loadSelectedMail()
                        }
                    },
                    onReply = {
                        detailState?.selectedMessageUid?.let { messageUid ->
                            context.startActivity(
                                MailSendActivity.createReplyForwardIntent(
                                    context,
                                    MailReplyForwardMode.REPLY,
                                    messageUid,
                                ),
                            )
                        }
                    },
                    onForward = {
                        detailState?.selectedMessageUid?.let { messageUid ->
                            context.startActivity(
                                MailSendActivity.createReplyForwardIntent(
                                    context,
                                    MailReplyForwardMode.FORWARD,
                                    messageUid,
                                ),
                            )
                        }
                    },
                    onDelete = mailDetailViewModel::deleteSelectedMail,
                    onMore = { showMore(context) },
                    onToggleStarred = mailDetailViewModel::toggleSelectedMailStarred,
                    folders = listState?.selectableFolders.orEmpty(),
                    currentFolderPath = rows
                        .firstOrNull { row -> row.message.uid() == detailState?.selectedMessageUid }
                        ?.folderPath
                        .orEmpty(),
                    onMoveMail = mailDetailViewModel::moveSelectedMailToFolder,
                    onCreateFolder = { folderName ->
                        mailListViewModel.createFolder(folderName) { errorMessage ->
                            if (errorMessage != null) {
                                // createFolder reports failure through its callback; a null error
                                // message means success and shows nothing.
                                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show()
                            }
                        }
                    },
                    onToggleRead = mailDetailViewModel::toggleSelectedMailRead,
                    onReplyAll = {
                        showFeatureInDev(context, "mail.detail.reply_all")
                    },
                    onRecall = mailDetailViewModel::recallSelectedMail,
                    onEditDraft = { openDraftEditor(detailState, context) },
                    isStarredFolder = listState?.currentFolderPath == "__starred_mail_folder__",
                    onAttachmentDownload = mailDetailViewModel::downloadAttachment,
                    onReadReceiptDecision = mailDetailViewModel::handleReadReceipt,
                    onSaveAllAttachments = mailDetailViewModel::downloadAllAttachments,
                )
            },
        )
    }
}

/**
 * Opens the compose screen in edit mode for the selected message by putting its uid under
 * "edit_message_uid". It does nothing when no message is selected.
 */
internal fun openDraftEditor(detailState: MailDetailUiState?, context: Context) {
    detailState?.selectedMessageUid?.let { messageUid ->
        context.startActivity(
            Intent(context, MailSendActivity::class.java)
                .putExtra("edit_message_uid", messageUid),
        )
    }
}

/**
 * Looks up the localized action name and puts it in place of the "{action}" placeholder in the
 * shared in-development message.
 */
private fun showFeatureInDev(context: Context, actionKey: String) {
    val actionName = LanguageManager.text(actionKey)
    Toast.makeText(
        context,
        LanguageManager.text("mail.detail.feature_in_dev").replace("{action}", actionName),
        Toast.LENGTH_SHORT,
    ).show()
}

/**
 * Shows the in-development toast for the detail "more" action.
 */
internal fun showMore(context: Context) {
    showFeatureInDev(context, "mail.detail.more")
}

/**
 * Shows the list side of the two-pane page. The top bar switches between normal and selection
 * variants, and the folder tab bar is hidden while selecting. allSelected mirrors whether every
 * row's selected flag is set; it is recomputed from the rows whenever content, folder or mode
 * changes, and after each selection change reported by the list pane. Row flags are changed in
 * place and then announced through onSelectionStateChanged.
 */
@Composable
private fun MailListColumn(
    listState: MailListUiState?,
    mailListViewModel: MailListViewModel,
    mailDetailViewModel: MailDetailViewModel,
    selectedMessageUid: Long?,
    selectionMode: Boolean,
    selectionStateRevision: Int,
    onSelectionStateChanged: () -> Unit,
    onSelectionModeChanged: (Boolean) -> Unit,
    modifier: Modifier,
    showMainNavigation: Boolean,
    selectedMainTab: Int,
    onMainTabSelected: (Int) -> Unit,
    onOpenDrawer: () -> Unit,
    onFailedMailsClick: () -> Unit,
) {
    val context = LocalContext.current

    // Drives the select-all toggle; it is a saved copy, kept in step with the row flags by the
    // effect and callbacks below.
    var allSelected by rememberSaveable { mutableStateOf(false) }

    // An empty list counts as not all selected, so the toggle never shows checked when there is
    // nothing to select.
    fun currentAllSelected(): Boolean {
        val rows = listState?.rows.orEmpty()
        return rows.isNotEmpty() && rows.all { row -> row.selected }
    }

    // Flags are written before the revision bump, so the list sees the new values when it reacts.
    fun setAllSelected(value: Boolean) {
        listState?.rows?.forEach { row -> row.selected = value }
        allSelected = value
        onSelectionStateChanged()
    }

    // Unselects every row and leaves selection mode without notifying a selection change.
    fun clearSelection() {
        listState?.rows?.forEach { row -> row.selected = false }
        allSelected = false
        onSelectionModeChanged(false)
    }

    // After new content, a folder switch or a mode change, the flag is rebuilt from the rows
    // instead of being kept from before.
    LaunchedEffect(listState?.contentRevision, listState?.currentFolderPath, selectionMode) {
        allSelected = currentAllSelected()
    }

    Column(
        modifier = modifier.background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // In selection mode, confirm only clears the selection and leaves the mode; it performs no
        // action on the selected rows.
        if (selectionMode) {
            MailSelectionTopBar(
                allSelected = allSelected,
                onToggleSelectAll = {
                    setAllSelected(!allSelected)
                },
                onConfirm = {
                    clearSelection()
                },
            )
        } else {
            // Search and compose are separate activities started directly from the shown context.
            MailTopBar(
                onMenuClick = onOpenDrawer,
                onSearchClick = {
                    context.startActivity(Intent(context, MailSearchActivity::class.java))
                },
                onComposeClick = {
                    context.startActivity(Intent(context, MailSendActivity::class.java))
                },
            )
        }
        // The folder tabs and filters are hidden during multi-select, so the folder cannot change
        // while rows are selected.
        if (!selectionMode) {
            MailTabBar(
                currentFolderName = listState?.currentFolderName.orEmpty(),
                currentFolderPath = listState?.currentFolderPath.orEmpty(),
                onHomeClick = {
                    clearSelection()
                    if (listState?.isUnreadOnly == true) {
                        // Home always clears the multi-select. Only when the unread filter is on
                        // does it also drop the open message and turn the filter off.
                        mailDetailViewModel.clearSelectedMail()
                        mailListViewModel.toggleUnreadFilter()
                    }
                },
                onMultiSelectClick = {
                    if (listState?.isUnreadOnly == true) {
                        // Entering multi-select first turns off the unread filter, so selection
                        // works on the unfiltered list.
                        mailListViewModel.toggleUnreadFilter()
                    }
                    onSelectionModeChanged(true)
                },
                onFilterClick = {
                    clearSelection()
                    mailDetailViewModel.clearSelectedMail()
                    mailListViewModel.toggleUnreadFilter()
                },
                filterActive = listState?.isUnreadOnly == true,
                selectionMode = selectionMode,
                inboxUnreadCount = listState?.inboxUnreadCount ?: 0,
                folders = listState?.folders.orEmpty(),
                onSelectFolder = { folder ->
                    mailDetailViewModel.clearSelectedMail()
                    mailListViewModel.selectFolder(folder)
                },
                onToggleCustomFolders = {
                    mailListViewModel.toggleCustomFolders()
                },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The failed-mails banner is placed above the list in every mode.
        MailFailedBanner(onClick = onFailedMailsClick)
        // Selecting a row loads it into the detail pane of this page rather than opening a
        // separate screen. The selection callback recomputes allSelected before bumping the shared
        // revision.
        MailListPane(
            listState = listState,
            mailListViewModel = mailListViewModel,
            openInDetailPane = true,
            onMessageSelected = mailDetailViewModel::loadSelectedMail,
            selectedMessageUid = selectedMessageUid,
            selectionMode = selectionMode,
            onSelectionModeChanged = { enabled ->
                onSelectionModeChanged(enabled)
            },
            onSelectionStateChanged = {
                allSelected = currentAllSelected()
                onSelectionStateChanged()
            },
            selectionStateRevision = selectionStateRevision,
            modifier = Modifier.weight(1f),
        )
        // The main bottom navigation appears only when the caller asks for it and multi-select is
        // off.
        if (showMainNavigation && !selectionMode) {
            HorizontalDivider(
                thickness = 1.dp,
                color = colorResource(R.color.c_171d4b9d),
            )
            MailMainBottomBar(
                selectedTab = selectedMainTab,
                onTabSelected = onMainTabSelected,
            )
        }
    }
}
