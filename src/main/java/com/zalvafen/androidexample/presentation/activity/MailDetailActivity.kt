/*
 * Shows one mail message in a Compose screen backed by two activity-scoped view models:
 * MailDetailViewModel holds the opened message's state, and MailListViewModel supplies the rows
 * used for previous/next navigation and the folders offered as move targets. onCreate sets the
 * content first, then starts the mailbox and selected-mail loads, and the UI follows both through
 * LiveData. The window layout decides between a two-pane page and a single detail page. In both,
 * LaunchedEffect blocks watch state fields and turn deletions, moves, star and read changes into
 * setResult extras keyed by the companion constants. The helper classes and top-level functions
 * after the activity wrap view-model calls and repeat the same result and toast handling outside
 * composition.
 */
package com.zalvafen.androidexample.presentation.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.data.mailcore.MailAttachmentMetadata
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
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Lambda

/**
 * Reports changes back to whoever started it only through setResult; each call replaces the
 * previous result Intent, so only the last one made before finish reaches the caller.
 */
class MailDetailActivity : BaseComposeActivity() {
    /**
     * viewModels() scopes both instances to this activity's ViewModelStore; internal visibility
     * lets the top-level helpers in this file call them.
     */
    internal val viewModel: MailDetailViewModel by viewModels()
    internal val listViewModel: MailListViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setAppContent {
            MaterialTheme {
                // observeAsState needs an initial value until the LiveData emits, so early frames
                // use a default MailDetailUiState whose selectedMessageUid may be null.
                val detailState by viewModel.uiState.observeAsState(MailDetailUiState())
                val listState by listViewModel.uiState.observeAsState(MailListUiState())
                val rows = listState.rows
                // indexOfFirst gives -1 when the selected uid is not among the loaded rows, and
                // getOrNull(-1) then gives null. Example: rows with uids [10, 20, 30] and selected
                // uid 20 give index 1 and that row's message.
                val selectedIndex = rows.indexOfFirst { it.message.uid() == detailState.selectedMessageUid }
                val selectedMessage = rows.getOrNull(selectedIndex)?.message
                val adaptiveState = rememberAdaptiveLayoutState()
                // Every layout other than SinglePane is handled as two-pane.
                val isTwoPane = adaptiveState.contentLayout != AdaptiveContentLayout.SinglePane
                if (isTwoPane) {
                    // Two-pane layout only reports results; the page itself shows errors
                    MailDetailResultEffects(detailState)
                    // remember keeps one lambda instance across recompositions, so MailTwoPanePage
                    // gets a stable parameter.
                    val noop = remember { {} }
                    // Clears the detail view model's selection first, then starts
                    // MailFailedActivity for the failed-mails entry.
                    val openComposePlaceholder = remember(this) {
                        {
                            viewModel.clearSelectedMail()
                            startActivity(Intent(this, MailFailedActivity::class.java))
                        }
                    }
                    MailTwoPanePage(
                        listState = listState,
                        detailState = detailState,
                        adaptiveState = adaptiveState,
                        mailListViewModel = listViewModel,
                        mailDetailViewModel = viewModel,
                        onOpenDrawer = noop,
                        onFailedMailsClick = openComposePlaceholder
                    )
                    // Leaves the MaterialTheme content early, so the single-pane effects and
                    // MailDetailPage below are not composed while two panes are shown; a layout
                    // change therefore swaps which effect set is active.
                    return@MaterialTheme
                }
                // Unlike the two-pane set, these effects also finish the activity on deletion or
                // move and show the general error and read-receipt feedback as toasts.
                MailDetailEffects(detailState)
                val openMoreMailPage = remember(this) { ::showMoreMessage }
                // Example: with 3 rows and selectedIndex 2, previous is enabled and next is not,
                // because 2 equals rows.lastIndex; with selectedIndex -1 both are disabled.
                val hasPreviousMail = selectedIndex > 0
                val hasNextMail = selectedIndex >= 0 && selectedIndex < rows.lastIndex
                // Method references are remembered per viewModel instance, so the page gets the
                // same callback objects across recompositions.
                val toggleSelectedMailRead = remember(viewModel) { viewModel::toggleSelectedMailRead }
                val deleteSelectedMessage = remember(viewModel) { viewModel::deleteSelectedMail }
                val toggleSelectedMessageStar = remember(viewModel) { viewModel::toggleSelectedMailStarred }
                val moveSelectedMessage = remember(viewModel) { viewModel::moveSelectedMailToFolder }
                val retryLoadSelectedMail = remember(viewModel) { viewModel::loadSelectedMail }
                val closePage = remember(this) { ::finish }
                val moveDestinationFolders = listState.selectableFolders
                // Looks the selected message up in rows again to read its folderPath; orEmpty
                // falls back to an empty string when nothing is selected or the row is missing.
                val messageFolderPath = selectedMessage?.let { message ->
                    rows.firstOrNull { it.message.uid() == message.uid() }?.folderPath
                }.orEmpty()
                // True only when the list is currently showing the starred-mail marker path rather
                // than a real folder.
                val isStarredFolder = listState.currentFolderPath == "__starred_mail_folder__"
                // rows and selectedIndex are keys so the lambda is rebuilt when either changes;
                // without them it would keep stepping from an old index.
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
                // Keyed on detailState so the lambda captures the current state, and therefore the
                // current selected uid, when it builds the compose intent.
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
                // createFolder reports back through a callback; only a non-null error shows a long
                // toast, and success shows nothing here.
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
                    message = selectedMessage,
                    onMore = openMoreMailPage,
                    canNavigatePrevious = hasPreviousMail,
                    canNavigateNext = hasNextMail,
                    onNavigatePrevious = openPreviousMail,
                    onNavigateNext = openNextMail,
                    onReply = openReplyPage,
                    onForward = openForwardPage,
                    onToggleRead = toggleSelectedMailRead,
                    onBack = closePage,
                    folders = moveDestinationFolders,
                    currentFolderPath = messageFolderPath,
                    onCreateFolder = createFolder,
                    onDelete = deleteSelectedMessage,
                    onReplyAll = openReplyAllPage,
                    onEditDraft = openDraftEditor,
                    isStarredFolder = isStarredFolder,
                    onToggleStarred = toggleSelectedMessageStar,
                    onMoveMail = moveSelectedMessage,
                    onRecall = viewModel::recallSelectedMail,
                    onReadReceiptDecision = viewModel::handleReadReceipt,
                    onAttachmentDownload = viewModel::downloadAttachment,
                    onSaveAllAttachments = viewModel::downloadAllAttachments,
                    onRetry = retryLoadSelectedMail
                )
            }
        }
        // The content reads both view models through uiState observers, so whatever these loads
        // produce reaches the screen whether it arrives before or after the first composition.
        listViewModel.loadMailboxIfNeeded()
        viewModel.loadSelectedMail()
    }

    /**
     * Two-pane effects: each LaunchedEffect restarts when its keys change and only records a
     * result via setResult; none of them finishes the activity or tells the view model an event
     * was handled.
     */
    @Composable
    private fun MailDetailResultEffects(state: MailDetailUiState) {
        // The block also runs on first composition, so the null check skips the initial and
        // cleared values of deletedMessageUid.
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
        // A move writes the same deleted keys as a deletion, so for the caller a moved message
        // looks the same as a deleted one.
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
        // Both uid and flag are keys, so starring and then unstarring the same message still
        // restarts the effect and replaces the result with the new flag.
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
        // A received read receipt sets message_read to true together with the receipt id, not with
        // message_read_uid.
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
        // Keyed on the text, so the same error text twice in a row shows one toast unless the
        // state passes through null in between.
        LaunchedEffect(state.readErrorMessage) {
            state.readErrorMessage?.let {
                Toast.makeText(this@MailDetailActivity, it, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Single-pane effects: the same result reporting as the two-pane set, plus finishing on
     * deletion or move and toasts for general errors and read-receipt feedback.
     */
    @Composable
    private fun MailDetailEffects(state: MailDetailUiState) {
        // General errors use a long toast here, while read errors further down use a short one.
        LaunchedEffect(state.errorMessage) {
            state.errorMessage?.let {
                Toast.makeText(this@MailDetailActivity, it, Toast.LENGTH_LONG).show()
            }
        }
        LaunchedEffect(state.deletedMessageUid) {
            // showMailDetailDeletionEffect does nothing for a null uid; otherwise it finishes with
            // a deleted result and then calls onDeletionHandled.
            showMailDetailDeletionEffect(state, this@MailDetailActivity)
        }
        LaunchedEffect(state.movedMessageUid) {
            if (state.movedMessageUid != null) {
                setResult(
                    RESULT_OK,
                    Intent()
                        .putExtra(RESULT_MESSAGE_DELETED, true)
                        .putExtra(RESULT_MESSAGE_DELETED_UID, state.movedMessageUid)
                )
                // finish comes after setResult because the result is taken when the activity
                // finishes; a setResult made after finish would not reach the caller.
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
        // Read-receipt feedback is shown only in single-pane mode.
        LaunchedEffect(state.readReceiptFeedback) {
            state.readReceiptFeedback?.let {
                Toast.makeText(this@MailDetailActivity, it, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Shows the localized in-development toast for the more action; no navigation takes place.
     */
    internal fun showMoreMessage() {
        showFeatureInDev(
            actionKey = "mail.detail.more"
        )
    }

    /**
     * Targets outside rows.indices are ignored, e.g. -1 before the first row or rows.size after
     * the last. Otherwise the list selection changes first and loadSelectedMail is called after
     * it.
     */
    private fun navigateToMessage(rows: List<MailListRow>, targetIndex: Int) {
        if (targetIndex !in rows.indices) return
        listViewModel.selectMessage(rows[targetIndex])
        viewModel.loadSelectedMail()
    }

    /**
     * Without a selected uid the user gets a short localized toast and nothing starts; otherwise
     * MailSendActivity builds the intent for the given reply, reply-all or forward mode.
     */
    private fun openComposePage(mode: MailReplyForwardMode, detailState: MailDetailUiState) {
        val messageUid = detailState.selectedMessageUid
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

    /**
     * Unlike openComposePage, a missing uid returns silently; the uid is sent in the
     * edit_message_uid extra to MailSendActivity.
     */
    private fun openDraftEditor(detailState: MailDetailUiState) {
        val messageUid = detailState.selectedMessageUid ?: return
        startActivity(
            Intent(this, MailSendActivity::class.java)
                .putExtra("edit_message_uid", messageUid)
        )
    }

    /**
     * The localized template's {action} token is replaced by the localized action label; a
     * template without that token is shown unchanged.
     */
    private fun showFeatureInDev(actionKey: String) {
        val action = LanguageManager.text(actionKey)
        Toast.makeText(
            this,
            LanguageManager.text("mail.detail.feature_in_dev")
                .replace("{action}", action),
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Public so the top-level deletion and move helpers can end the screen; it sets the deleted
     * result and then finishes, in that order.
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

    /**
     * Result extra keys used by the activity's own setResult calls; the top-level helpers write
     * the same strings as literals, so both must change together.
     */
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

/**
 * Callable bound to a MailDetailViewModel receiver that forwards to deleteSelectedMail; the arity
 * and signature string name the target method, and invoke casts the receiver, so a receiver of any
 * other type throws ClassCastException.
 */
internal class MailDetailDeleteRef(
    receiver: Any?,
) : FunctionReferenceImpl(0, receiver, MailDetailViewModel::class.java, "deleteSelectedMail", "deleteSelectedMail()V", 0),
    Function0<Any?> {
    override operator fun invoke() {
        (receiver as MailDetailViewModel).deleteSelectedMail()
    }
}

/**
 * Same pattern as MailDetailDeleteRef, forwarding to downloadAllAttachments.
 */
internal class MailDetailDownloadAllRef(
    receiver: Any?,
) : FunctionReferenceImpl(0, receiver, MailDetailViewModel::class.java, "downloadAllAttachments", "downloadAllAttachments()V", 0),
    Function0<Any?> {
    override operator fun invoke() {
        (receiver as MailDetailViewModel).downloadAllAttachments()
    }
}

/**
 * One-argument variant: arity 1 matches the MailAttachmentMetadata that invoke passes through to
 * downloadAttachment.
 */
internal class MailDetailDownloadAttachmentRef(
    receiver: Any?,
) : FunctionReferenceImpl(1, receiver, MailDetailViewModel::class.java, "downloadAttachment", "downloadAttachment(Lcom/zalvafen/androidexample/data/mailcore/MailAttachmentMetadata;)V", 0),
    Function1<MailAttachmentMetadata, Any?> {
    override operator fun invoke(attachment: MailAttachmentMetadata) {
        (receiver as MailDetailViewModel).downloadAttachment(attachment)
    }
}

/**
 * Bound to the activity rather than a view model; invoking it finishes the receiver.
 */
internal class MailDetailFinishRef(
    receiver: Any?,
) : FunctionReferenceImpl(0, receiver, MailDetailActivity::class.java, "finish", "finish()V", 0),
    Function0<Any?> {
    override operator fun invoke() {
        (receiver as MailDetailActivity).finish()
    }
}

/**
 * Passes the chosen folder string to moveSelectedMailToFolder on the receiver.
 */
internal class MailDetailMoveToFolderRef(
    receiver: Any?,
) : FunctionReferenceImpl(1, receiver, MailDetailViewModel::class.java, "moveSelectedMailToFolder", "moveSelectedMailToFolder(Ljava/lang/String;)V", 0),
    Function1<String, Any?> {
    override operator fun invoke(folder: String) {
        (receiver as MailDetailViewModel).moveSelectedMailToFolder(folder)
    }
}

/**
 * Passes the Boolean read-receipt decision straight to handleReadReceipt.
 */
internal class MailDetailReadReceiptRef(
    receiver: Any?,
) : FunctionReferenceImpl(1, receiver, MailDetailViewModel::class.java, "handleReadReceipt", "handleReadReceipt(Z)V", 0),
    Function1<Boolean, Any?> {
    override operator fun invoke(sendReceipt: Boolean) {
        (receiver as MailDetailViewModel).handleReadReceipt(sendReceipt)
    }
}

/**
 * Forwards to recallSelectedMail on the bound view model.
 */
internal class MailDetailRecallRef(
    receiver: Any?,
) : FunctionReferenceImpl(0, receiver, MailDetailViewModel::class.java, "recallSelectedMail", "recallSelectedMail()V", 0),
    Function0<Any?> {
    override operator fun invoke() {
        (receiver as MailDetailViewModel).recallSelectedMail()
    }
}

/**
 * Activity-bound callable that shows the more-action toast through showMoreMessage.
 */
internal class MailDetailShowMoreMessageRef(
    receiver: Any?,
) : FunctionReferenceImpl(0, receiver, MailDetailActivity::class.java, "showMoreMessage", "showMoreMessage()V", 0),
    Function0<Any?> {
    override operator fun invoke() {
        (receiver as MailDetailActivity).showMoreMessage()
    }
}

/**
 * Forwards to toggleSelectedMailRead on the bound view model.
 */
internal class MailDetailToggleReadRef(
    receiver: Any?,
) : FunctionReferenceImpl(0, receiver, MailDetailViewModel::class.java, "toggleSelectedMailRead", "toggleSelectedMailRead()V", 0),
    Function0<Any?> {
    override operator fun invoke() {
        (receiver as MailDetailViewModel).toggleSelectedMailRead()
    }
}

/**
 * Forwards to toggleSelectedMailStarred on the bound view model.
 */
internal class MailDetailToggleStarredRef(
    receiver: Any?,
) : FunctionReferenceImpl(0, receiver, MailDetailViewModel::class.java, "toggleSelectedMailStarred", "toggleSelectedMailStarred()V", 0),
    Function0<Any?> {
    override operator fun invoke() {
        (receiver as MailDetailViewModel).toggleSelectedMailStarred()
    }
}

/**
 * Picks CreationExtras for view-model creation: the caller's producer is used when it exists and
 * returns non-null, otherwise the activity's default extras.
 */
internal class MailDetailExtrasProducer3(
    private val callerExtrasProducer: Function0<CreationExtras?>?,
    private val activity: ComponentActivity,
) : Lambda<CreationExtras>(0),
    Function0<CreationExtras> {
    override operator fun invoke(): CreationExtras {
        val extrasProducer = callerExtrasProducer
        if (extrasProducer != null) {
            val extras = extrasProducer()
            if (extras != null) {
                return extras
            }
        }
        return activity.defaultViewModelCreationExtras
    }
}

/**
 * Same fallback order as MailDetailExtrasProducer3.
 */
internal class MailDetailExtrasProducer6(
    private val callerExtrasProducer: Function0<CreationExtras?>?,
    private val activity: ComponentActivity,
) : Lambda<CreationExtras>(0),
    Function0<CreationExtras> {
    override operator fun invoke(): CreationExtras {
        val extrasProducer = callerExtrasProducer
        if (extrasProducer != null) {
            val extras = extrasProducer()
            if (extras != null) {
                return extras
            }
        }
        return activity.defaultViewModelCreationExtras
    }
}

/**
 * Supplies the activity's default ViewModelProvider.Factory.
 */
internal class MailDetailFactoryProducer1(
    private val activity: ComponentActivity,
) : Lambda<ViewModelProvider.Factory>(0),
    Function0<ViewModelProvider.Factory> {
    override operator fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}

/**
 * Same as MailDetailFactoryProducer1.
 */
internal class MailDetailFactoryProducer4(
    private val activity: ComponentActivity,
) : Lambda<ViewModelProvider.Factory>(0),
    Function0<ViewModelProvider.Factory> {
    override operator fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}

/**
 * Supplies the activity's ViewModelStore, so view models stored there share the activity's
 * lifetime.
 */
internal class MailDetailStoreProducer2(
    private val activity: ComponentActivity,
) : Lambda<ViewModelStore>(0),
    Function0<ViewModelStore> {
    override operator fun invoke(): ViewModelStore = activity.viewModelStore
}

/**
 * Same as MailDetailStoreProducer2.
 */
internal class MailDetailStoreProducer5(
    private val activity: ComponentActivity,
) : Lambda<ViewModelStore>(0),
    Function0<ViewModelStore> {
    override operator fun invoke(): ViewModelStore = activity.viewModelStore
}

/**
 * Unlike the in-class read-error effects, this also calls onReadErrorHandled after the long toast,
 * so the view model can clear the error.
 */
internal fun MailDetailReadErrorEffect(state: MailDetailUiState, activity: MailDetailActivity) {
    val error = state.readErrorMessage
    if (error != null) {
        Toast.makeText(activity, error, Toast.LENGTH_LONG).show()
        activity.viewModel.onReadErrorHandled()
    }
}

/**
 * Passes a received receipt id to the list view model, then marks the event handled in the detail
 * view model.
 */
internal fun MailDetailReadReceiptEffect(state: MailDetailUiState, activity: MailDetailActivity) {
    val messageId = state.readReceiptReceivedMessageId
    if (messageId != null) {
        activity.listViewModel.updateReadReceiptMessage(messageId)
        activity.viewModel.onReadReceiptReceivedHandled()
    }
}

/**
 * Sets the same read extras as the read LaunchedEffects, using literal keys equal to the companion
 * constants.
 */
internal fun MailDetailReadResultEffect(state: MailDetailUiState, activity: MailDetailActivity) {
    val messageUid = state.readMessageUid
    val isRead = state.isRead
    if (messageUid != null && isRead != null) {
        activity.setResult(
            Activity.RESULT_OK,
            Intent()
                .putExtra("message_read_uid", messageUid)
                .putExtra("message_read", isRead)
        )
    }
}

/**
 * Sets the starred uid and flag as the result only when both are non-null.
 */
internal fun MailDetailStarredResultEffect(state: MailDetailUiState, activity: MailDetailActivity) {
    val messageUid = state.starredMessageUid
    val isStarred = state.isStarred
    if (messageUid != null && isStarred != null) {
        activity.setResult(
            Activity.RESULT_OK,
            Intent()
                .putExtra("message_starred_uid", messageUid)
                .putExtra("message_starred", isStarred)
        )
    }
}

/**
 * Records a deletion as the result without finishing; showMailDetailDeletionEffect is the variant
 * that also finishes.
 */
private fun showMailDetailDeletedResult(
    state: MailDetailUiState,
    activity: MailDetailActivity,
) {
    state.deletedMessageUid?.let { uid ->
        activity.setResult(
            Activity.RESULT_OK,
            Intent()
                .putExtra("message_deleted", true)
                .putExtra("message_deleted_uid", uid),
        )
    }
}

/**
 * If recallMessageUid is also non-null, a recall-success toast comes first.
 * finishAfterMessageDeleted runs before onDeletionHandled, so the result is set from the uid read
 * here before the view model is notified.
 */
private fun showMailDetailDeletionEffect(
    state: MailDetailUiState,
    activity: MailDetailActivity,
) {
    state.deletedMessageUid?.let { deletedUid ->
        if (state.recallMessageUid != null) {
            Toast.makeText(activity, LanguageManager.text("mail.detail.recall_success"), Toast.LENGTH_SHORT).show()
        }
        activity.finishAfterMessageDeleted(deletedUid)
        activity.viewModel.onDeletionHandled()
    }
}

/**
 * Shows errorMessage as a long toast without telling the view model it was handled.
 */
private fun showMailDetailErrorToast(
    state: MailDetailUiState,
    activity: MailDetailActivity,
) {
    state.errorMessage?.let { message ->
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }
}

/**
 * Ends the screen exactly like a deletion, then calls onMoveHandled.
 */
private fun showMailDetailMovedEffect(
    state: MailDetailUiState,
    activity: MailDetailActivity,
) {
    state.movedMessageUid?.let { movedUid ->
        activity.finishAfterMessageDeleted(movedUid)
        activity.viewModel.onMoveHandled()
    }
}

/**
 * Records a move under the deleted keys without finishing.
 */
private fun showMailDetailMovedResult(
    state: MailDetailUiState,
    activity: MailDetailActivity,
) {
    state.movedMessageUid?.let { uid ->
        activity.setResult(
            Activity.RESULT_OK,
            Intent()
                .putExtra("message_deleted", true)
                .putExtra("message_deleted_uid", uid),
        )
    }
}

/**
 * Sets the read uid and flag only when both are non-null.
 */
private fun showMailDetailReadEffect(
    state: MailDetailUiState,
    activity: MailDetailActivity,
) {
    val uid = state.readMessageUid
    val isRead = state.isRead
    if (uid != null && isRead != null) {
        activity.setResult(
            Activity.RESULT_OK,
            Intent()
                .putExtra("message_read_uid", uid)
                .putExtra("message_read", isRead),
        )
    }
}

/**
 * Shows the read error as a long toast, then calls onReadErrorHandled.
 */
private fun showMailDetailReadErrorEffect(
    state: MailDetailUiState,
    activity: MailDetailActivity,
) {
    state.readErrorMessage?.let { message ->
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        activity.viewModel.onReadErrorHandled()
    }
}

/**
 * Shows the feedback as a short toast, then calls onReadReceiptFeedbackHandled.
 */
private fun showMailDetailReadReceiptFeedbackEffect(
    state: MailDetailUiState,
    activity: MailDetailActivity,
) {
    state.readReceiptFeedback?.let { feedback ->
        Toast.makeText(activity, feedback, Toast.LENGTH_SHORT).show()
        activity.viewModel.onReadReceiptFeedbackHandled()
    }
}

/**
 * Sets only the receipt id; the in-class effects also set message_read to true.
 */
private fun showMailDetailReadReceiptIdEffect(
    state: MailDetailUiState,
    activity: MailDetailActivity,
) {
    state.readReceiptReceivedMessageId?.let { receivedMessageId ->
        activity.setResult(
            Activity.RESULT_OK,
            Intent().putExtra("message_read_receipt_id", receivedMessageId),
        )
    }
}

/**
 * Chooses the star or unstar success text from the flag, shows it, and then records the starred
 * result.
 */
private fun showMailDetailStarredEffect(
    state: MailDetailUiState,
    activity: MailDetailActivity,
) {
    val uid = state.starredMessageUid
    val isStarred = state.isStarred
    if (uid != null && isStarred != null) {
        Toast.makeText(
            activity,
            LanguageManager.text(
                if (isStarred) {
                    "mail.detail.star_success"
                } else {
                    "mail.detail.unstar_success"
                },
            ),
            Toast.LENGTH_SHORT,
        ).show()
        activity.setResult(
            Activity.RESULT_OK,
            Intent()
                .putExtra("message_starred_uid", uid)
                .putExtra("message_starred", isStarred),
        )
    }
}
