package com.zalvafen.androidexample.presentation.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.livedata.observeAsState
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.presentation.adaptive.AdaptiveContentLayout
import com.zalvafen.androidexample.presentation.adaptive.rememberAdaptiveLayoutState
import com.zalvafen.androidexample.presentation.base.BaseComposeActivity
import com.zalvafen.androidexample.presentation.page.mail.MailTwoPanePage
import com.zalvafen.androidexample.presentation.page.maildetail.MailDetailPage
import com.zalvafen.androidexample.presentation.viewmodel.MailDetailUiState
import com.zalvafen.androidexample.presentation.viewmodel.MailDetailViewModel
import com.zalvafen.androidexample.presentation.viewmodel.MailListRow
import com.zalvafen.androidexample.presentation.viewmodel.MailListUiState
import com.zalvafen.androidexample.presentation.viewmodel.MailListViewModel
import com.zalvafen.androidexample.presentation.viewmodel.MailReplyForwardMode

/**
 * Shows one selected message, or the list and detail side by side on wide layouts. Changes are
 * sent back to the caller as result extras using the keys in the companion object.
 */
class MailDetailActivity : BaseComposeActivity() {
    private val viewModel: MailDetailViewModel by viewModels()
    private val listViewModel: MailListViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setAppContent {
            MaterialTheme {
                val detailState by viewModel.uiState.observeAsState(MailDetailUiState())
                val listState by listViewModel.uiState.observeAsState(MailListUiState())
                val rows = listState.rows
                // This is -1 when the selected uid is not among the loaded rows, for example
                // before the list has loaded. getOrNull(-1) then gives a null selectedMessage.
                val selectedIndex = rows.indexOfFirst { it.message.uid() == detailState.selectedMessageUid }
                val selectedMessage = rows.getOrNull(selectedIndex)?.message
                val adaptiveState = rememberAdaptiveLayoutState()
                // Every layout other than SinglePane is treated as two-pane.
                val isTwoPane = adaptiveState.contentLayout != AdaptiveContentLayout.SinglePane
                if (isTwoPane) {
                    // Two-pane layout only reports results; the page itself shows errors
                    MailDetailResultEffects(detailState)
                    val noop = remember { {} }
                    // Clears the detail selection before starting MailFailedActivity.
                    val openComposePlaceholder = remember(this) {
                        {
                            viewModel.clearSelectedMail()
                            startActivity(Intent(this, MailFailedActivity::class.java))
                        }
                    }
                    MailTwoPanePage(
                        listState = listState,
                        detailState = detailState,
                        adaptiveLayoutState = adaptiveState,
                        listViewModel = listViewModel,
                        detailViewModel = viewModel,
                        onOpenMailboxDrawer = noop,
                        onOpenComposePage = openComposePlaceholder
                    )
                    // Returning here means MailDetailEffects is never registered in two-pane mode,
                    // so a delete or move reports a result there but does not close the activity.
                    return@MaterialTheme
                }
                MailDetailEffects(detailState)
                val openMoreMailPage = remember(this) { ::showMoreMessage }
                val hasPreviousMail = selectedIndex > 0
                // The index must be found and must not be the last one. With 3 rows, index 2 has
                // no next mail, and index -1 has neither a previous nor a next mail.
                val hasNextMail = selectedIndex >= 0 && selectedIndex < rows.lastIndex
                val markSelectedMessageRead = remember(viewModel) { viewModel::markSelectedMessageRead }
                val markSelectedMessageUnread = remember(viewModel) { viewModel::markSelectedMessageUnread }
                val deleteSelectedMessage = remember(viewModel) { viewModel::deleteSelectedMessage }
                val toggleSelectedMessageStar = remember(viewModel) { viewModel::toggleSelectedMessageStar }
                val moveSelectedMessage = remember(viewModel) { viewModel::moveSelectedMessageToFolder }
                val retryLoadSelectedMail = remember(viewModel) { viewModel::loadSelectedMail }
                val closePage = remember(this) { ::finish }
                val moveDestinationFolders = listState.selectableFolders
                // This is an empty string when nothing is selected or the message has no row.
                val messageFolderPath = selectedMessage?.let { message ->
                    rows.firstOrNull { it.message.uid() == message.uid() }?.folderPath
                }.orEmpty()
                val scrollToReadReceipt = remember(viewModel) { viewModel::requestScrollToReadReceipt }
                val clearReadReceiptFeedback = remember(viewModel) { viewModel::clearReadReceiptFeedback }
                // isStarredFolder is true only when the current folder path equals this exact
                // string.
                val isStarredFolder = listState.currentFolderPath == "__starred_mail_folder__"
                // Keyed on rows and selectedIndex so the lambda steps from the current position,
                // not from the position it had when first remembered.
                val openPreviousMail = remember(this, rows, selectedIndex) {
                    {
                        navigateToMessage(rows, selectedIndex - 1)
                    }
                }
                val openNextMail = remember(this, rows, selectedIndex) {
                    {
                        navigateToMessage(rows, selectedIndex + 1)
                    }
                }
                // Keyed on detailState so the lambda reads the current selectedMessageUid.
                val openReplyPage = remember(this, detailState) {
                    {
                        openComposePage(MailReplyForwardMode.REPLY, detailState)
                    }
                }
                val openForwardPage = remember(this, detailState) {
                    {
                        openComposePage(MailReplyForwardMode.FORWARD, detailState)
                    }
                }
                // The toast appears only when createFolder reports a non-null error. Success shows
                // nothing.
                val createFolder = remember(this) {
                    { name: String ->
                        listViewModel.createFolder(name) { error ->
                            if (error != null) {
                                Toast.makeText(this, error, Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }
                val openReplyAllPage = remember(this, detailState) {
                    {
                        openComposePage(MailReplyForwardMode.REPLY_ALL, detailState)
                    }
                }
                val openDraftEditor = remember(this, detailState) {
                    {
                        openDraftEditor(detailState)
                    }
                }
                MailDetailPage(
                    state = detailState,
                    selectedMessage = selectedMessage,
                    onMore = openMoreMailPage,
                    hasPreviousMail = hasPreviousMail,
                    hasNextMail = hasNextMail,
                    onPreviousMail = openPreviousMail,
                    onNextMail = openNextMail,
                    onReply = openReplyPage,
                    onForward = openForwardPage,
                    onMarkRead = markSelectedMessageRead,
                    onBack = closePage,
                    onMarkUnread = markSelectedMessageUnread,
                    moveDestinationFolders = moveDestinationFolders,
                    messageFolderPath = messageFolderPath,
                    onScrollToReadReceipt = scrollToReadReceipt,
                    onCreateFolder = createFolder,
                    onDelete = deleteSelectedMessage,
                    onReplyAll = openReplyAllPage,
                    onClearReadReceiptFeedback = clearReadReceiptFeedback,
                    onEditDraft = openDraftEditor,
                    isStarredFolder = isStarredFolder,
                    onToggleStar = toggleSelectedMessageStar,
                    onMoveToFolder = moveSelectedMessage,
                    onRetry = retryLoadSelectedMail
                )
            }
        }
        // These run on every onCreate, including recreation. The mailbox is loaded only if needed,
        // while the selected mail is always reloaded.
        listViewModel.loadMailboxIfNeeded()
        viewModel.loadSelectedMail()
    }

    @Composable
    private fun MailDetailResultEffects(state: MailDetailUiState) {
        // The effect reruns only when the uid changes, so the same uid is not reported twice in a
        // row.
        LaunchedEffect(state.deletedMessageUid) {
            val messageUid = state.deletedMessageUid
            if (messageUid != null) {
                setResult(
                    RESULT_OK,
                    Intent()
                        .putExtra(RESULT_MESSAGE_DELETED, true)
                        .putExtra(RESULT_MESSAGE_DELETED_UID, messageUid)
                )
            }
        }
        // A move is reported with the same extras as a delete, so the caller treats a moved
        // message as removed.
        LaunchedEffect(state.movedMessageUid) {
            val messageUid = state.movedMessageUid
            if (messageUid != null) {
                setResult(
                    RESULT_OK,
                    Intent()
                        .putExtra(RESULT_MESSAGE_DELETED, true)
                        .putExtra(RESULT_MESSAGE_DELETED_UID, messageUid)
                )
            }
        }
        // Keyed on both the uid and the flag, so starring and then unstarring the same message
        // reports again. Each setResult replaces the previous one, and only the last result set
        // before finishing reaches the caller.
        LaunchedEffect(state.starredMessageUid, state.isStarred) {
            val messageUid = state.starredMessageUid
            val isStarred = state.isStarred
            if (messageUid != null && isStarred != null) {
                setResult(
                    RESULT_OK,
                    Intent()
                        .putExtra(RESULT_MESSAGE_STARRED, isStarred)
                        .putExtra(RESULT_MESSAGE_STARRED_UID, messageUid)
                )
            }
        }
        LaunchedEffect(state.readMessageUid, state.isRead) {
            val messageUid = state.readMessageUid
            val isRead = state.isRead
            if (messageUid != null && isRead != null) {
                setResult(
                    RESULT_OK,
                    Intent()
                        .putExtra(RESULT_MESSAGE_READ, isRead)
                        .putExtra(RESULT_MESSAGE_READ_UID, messageUid)
                )
            }
        }
        // A received read receipt is reported by message id under its own extra, together with
        // read = true. No uid is sent.
        LaunchedEffect(state.readReceiptReceivedMessageId) {
            val messageId = state.readReceiptReceivedMessageId
            if (messageId != null) {
                setResult(
                    RESULT_OK,
                    Intent()
                        .putExtra(RESULT_MESSAGE_READ, true)
                        .putExtra(RESULT_MESSAGE_READ_RECEIPT_ID, messageId)
                )
            }
        }
        LaunchedEffect(state.readErrorMessage) {
            state.readErrorMessage?.let {
                Toast.makeText(this@MailDetailActivity, it, Toast.LENGTH_SHORT).show()
            }
        }
    }

    @Composable
    private fun MailDetailEffects(state: MailDetailUiState) {
        LaunchedEffect(state.errorMessage) {
            state.errorMessage?.let {
                Toast.makeText(this@MailDetailActivity, it, Toast.LENGTH_LONG).show()
            }
        }
        LaunchedEffect(state.deletedMessageUid) {
            if (state.deletedMessageUid != null) {
                setResult(
                    RESULT_OK,
                    Intent()
                        .putExtra(RESULT_MESSAGE_DELETED, true)
                        .putExtra(RESULT_MESSAGE_DELETED_UID, state.deletedMessageUid)
                )
                // setResult comes before finish so the deletion is delivered with the closing
                // activity.
                finish()
            }
        }
        LaunchedEffect(state.movedMessageUid) {
            if (state.movedMessageUid != null) {
                setResult(
                    RESULT_OK,
                    Intent()
                        .putExtra(RESULT_MESSAGE_DELETED, true)
                        .putExtra(RESULT_MESSAGE_DELETED_UID, state.movedMessageUid)
                )
                finish()
            }
        }
        LaunchedEffect(state.starredMessageUid, state.isStarred) {
            val messageUid = state.starredMessageUid
            val isStarred = state.isStarred
            if (messageUid != null && isStarred != null) {
                setResult(
                    RESULT_OK,
                    Intent()
                        .putExtra(RESULT_MESSAGE_STARRED, isStarred)
                        .putExtra(RESULT_MESSAGE_STARRED_UID, messageUid)
                )
            }
        }
        LaunchedEffect(state.readMessageUid, state.isRead) {
            val messageUid = state.readMessageUid
            val isRead = state.isRead
            if (messageUid != null && isRead != null) {
                setResult(
                    RESULT_OK,
                    Intent()
                        .putExtra(RESULT_MESSAGE_READ, isRead)
                        .putExtra(RESULT_MESSAGE_READ_UID, messageUid)
                )
            }
        }
        LaunchedEffect(state.readReceiptReceivedMessageId) {
            val messageId = state.readReceiptReceivedMessageId
            if (messageId != null) {
                setResult(
                    RESULT_OK,
                    Intent()
                        .putExtra(RESULT_MESSAGE_READ, true)
                        .putExtra(RESULT_MESSAGE_READ_RECEIPT_ID, messageId)
                )
            }
        }
        LaunchedEffect(state.readErrorMessage) {
            state.readErrorMessage?.let {
                Toast.makeText(this@MailDetailActivity, it, Toast.LENGTH_SHORT).show()
            }
        }
        LaunchedEffect(state.readReceiptFeedback) {
            state.readReceiptFeedback?.let {
                Toast.makeText(this@MailDetailActivity, it, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showMoreMessage() {
        showFeatureInDev(
            actionKey = "mail.detail.more"
        )
    }

    private fun navigateToMessage(rows: List<MailListRow>, targetIndex: Int) {
        // Targets outside the list, such as -1 or rows.size, are ignored, so the buttons do
        // nothing at either end.
        if (targetIndex !in rows.indices) return
        // loadSelectedMail takes no uid, so the new row must be selected before it runs.
        listViewModel.selectMessage(rows[targetIndex])
        viewModel.loadSelectedMail()
    }

    private fun openComposePage(mode: MailReplyForwardMode, detailState: MailDetailUiState) {
        val messageUid = detailState.selectedMessageUid
        // With no selection, the user sees a toast and no compose page opens. openDraftEditor
        // returns silently in the same case.
        if (messageUid == null) {
            Toast.makeText(
                this,
                LanguageManager.text("mail.detail.no_selection"),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        startActivity(MailSendActivity.createReplyForwardIntent(this, mode, messageUid))
    }

    private fun openDraftEditor(detailState: MailDetailUiState) {
        val messageUid = detailState.selectedMessageUid ?: return
        // The draft uid is passed under a literal extra key, not a companion constant.
        startActivity(
            Intent(this, MailSendActivity::class.java)
                .putExtra("edit_message_uid", messageUid)
        )
    }

    private fun showFeatureInDev(actionKey: String) {
        // Every "{action}" in the template is replaced with the localized action name.
        val action = LanguageManager.text(actionKey)
        Toast.makeText(
            this,
            LanguageManager.text("mail.detail.feature_in_dev")
                .replace("{action}", action),
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Reports the deletion with the same extras as the delete effect, then closes the activity.
     */
    fun finishAfterMessageDeleted(messageUid: Long) {
        setResult(
            RESULT_OK,
            Intent()
                .putExtra(RESULT_MESSAGE_DELETED, true)
                .putExtra(RESULT_MESSAGE_DELETED_UID, messageUid)
        )
        finish()
    }

    companion object {
        const val RESULT_MESSAGE_DELETED = "message_deleted"
        const val RESULT_MESSAGE_DELETED_UID = "message_deleted_uid"
        const val RESULT_MESSAGE_STARRED = "message_starred"
        const val RESULT_MESSAGE_STARRED_UID = "message_starred_uid"
        const val RESULT_MESSAGE_READ = "message_read"
        const val RESULT_MESSAGE_READ_UID = "message_read_uid"
        const val RESULT_MESSAGE_READ_RECEIPT_ID = "message_read_receipt_id"
    }
}
