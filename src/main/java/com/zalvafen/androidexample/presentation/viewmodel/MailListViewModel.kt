/*
 * Drives the mail list screen. It loads folders and messages over several IMAP sessions from
 * sessionManager, mirrors them in MailCacheStore, and posts one MailListUiState through uiState
 * after each change. A server load is a chain of callbacks: folder info, a UID search, a
 * newest-first page of headers, a flags-only fetch, then row building, body-preview fetching and
 * IMAP IDLE. Each step checks requestGeneration and whether its operation field still holds it, so
 * results of superseded requests are dropped. Cache reads run on the IO dispatcher behind
 * cacheTaskToken. sessionManager.inboxFolderPath holds whichever folder is open, not only the
 * inbox.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.zalvafen.IMAPFetchMessagesOperation
import com.zalvafen.IMAPFetchParsedContentOperation
import com.zalvafen.IMAPFolder
import com.zalvafen.IMAPFolderInfo
import com.zalvafen.IMAPFolderInfoOperation
import com.zalvafen.IMAPIdentity
import com.zalvafen.IMAPIdentityOperation
import com.zalvafen.IMAPIdleOperation
import com.zalvafen.IMAPMessage
import com.zalvafen.IMAPOperation
import com.zalvafen.IMAPSearchExpression
import com.zalvafen.IMAPSearchOperation
import com.zalvafen.IndexSet
import com.zalvafen.MailException
import com.zalvafen.MessageHeader
import com.zalvafen.OperationCallback
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.common.MyApplication
import com.zalvafen.androidexample.data.business.scheduledmail.ScheduledMailSignalRManager
import com.zalvafen.androidexample.data.local.CachedMail
import com.zalvafen.androidexample.data.local.CachedMailFolder
import com.zalvafen.androidexample.data.local.MailCacheStore
import com.zalvafen.androidexample.data.mailcore.MailBodyRenderer
import com.zalvafen.androidexample.data.mailcore.MailSessionManager
import com.zalvafen.androidexample.domain.model.EmailProvider
import com.zalvafen.androidexample.domain.validation.FolderNameValidationError
import com.zalvafen.androidexample.domain.validation.validateFolderName
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds all list state in plain mutable fields. The coroutine paths switch to Dispatchers.Main
 * before writing them, and publish uses postValue, so state can be posted from any thread.
 */
class MailListViewModel : BaseViewModel() {

    internal companion object {
        const val TAG = "MailListViewModel"
        /**
         * Number of UIDs fetched per page by fetchMailboxUidPage; loadedUidCount grows by at most
         * this much per page.
         */
        const val PAGE_SIZE = 20
        /**
         * 25 minutes (1500 seconds), passed as the longest single IDLE wait. When the operation
         * ends, the folder status is checked and IDLE is started again.
         */
        const val IDLE_MAX_TIME_SECONDS = 25L * 60L
        /**
         * Delay before startIdleMonitoring is tried again after IDLE, or its status check, could
         * not be created or failed.
         */
        const val IDLE_RETRY_DELAY_MILLIS = 5_000L
        /**
         * Extra header read only for mails in the drafts folder; scheduledAtMillis turns its value
         * into the row's scheduled time.
         */
        const val SCHEDULED_DATE_HEADER = "X-WMail-Scheduled-Date"
        /**
         * Custom IMAP keyword stored on sent mails once a read receipt for them is seen. The
         * backslash keeps Kotlin from reading $ as a string template.
         */
        const val READ_RECEIPT_RECEIVED_FLAG = "\$MDNReceived"
        /**
         * (?is) makes the match case-insensitive and lets it occur anywhere in the text, though not
         * inside a longer name such as Content-Disposition; any one of these fields marks a
         * read-receipt body.
         */
        val MDN_MACHINE_FIELD_PATTERN = Regex(
            pattern = "(?is)(?<![\\w-])(?:Reporting-UA:|Original-Recipient:|Final-Recipient:|Original-Message-ID:|Disposition:)"
        )

        // Flag bits from Inbox (0x10) up to Archive (0x1000)
        val SYSTEM_FOLDER_FLAGS = 8176

        // Folder names that identify system folders when the server sends no special-use flag
        val SYSTEM_FOLDER_ALIASES = mapOf(
            SystemFolderType.INBOX to setOf("INBOX", "收件箱"),
            SystemFolderType.SENT to setOf("Sent", "Sent Items", "Sent Messages", "已发送", "发件箱"),
            SystemFolderType.DRAFTS to setOf("Drafts", "Draft", "草稿"),
            SystemFolderType.TRASH to setOf("Trash", "Deleted", "Deleted Items", "已删除", "垃圾箱"),
            SystemFolderType.JUNK to setOf("Junk", "Spam", "Junk E-mail", "垃圾邮件"),
            SystemFolderType.ARCHIVE to setOf("Archive", "All Mail", "所有邮件"),
            SystemFolderType.IMPORTANT to setOf("Important", "重要"),
            SystemFolderType.STARRED to setOf("Starred", "Flagged", "星标")
        )

        /**
         * Result of systemFolderType: either a server special-use flag bit or a name in
         * SYSTEM_FOLDER_ALIASES. NONE means neither matched; isCustomFolder requires NONE and also
         * no bit in SYSTEM_FOLDER_FLAGS.
         */
        enum class SystemFolderType {
            INBOX,
            SENT,
            DRAFTS,
            TRASH,
            JUNK,
            ARCHIVE,
            IMPORTANT,
            STARRED,
            NONE
        }
    }

    /**
     * Shared instances. sessionManager supplies the IMAP sessions and the current account and
     * folder paths; cacheStore keeps mails and folders under cacheAccountKey().
     */
    internal val sessionManager = MailSessionManager.getInstance()
    internal val cacheStore = MailCacheStore.getInstance(MyApplication.getInstance())

    /**
     * Starts with a default MailListUiState, so observers get a value before the first publish.
     */
    private val mutableUiState = MutableLiveData(MailListUiState())
    val uiState: LiveData<MailListUiState> = mutableUiState

    /**
     * Each in-flight IMAP operation has its own field so it can be cancelled. Callbacks compare
     * themselves with the field (operation !== field) and ignore their results once a newer
     * request has replaced them.
     */
    internal var fetchOperation: IMAPFetchMessagesOperation? = null
    internal var flagsOperation: IMAPFetchMessagesOperation? = null
    private var mailboxSearchOperation: IMAPSearchOperation? = null
    private var starredSearchOperation: IMAPSearchOperation? = null
    private var markAllReadSearchOperation: IMAPSearchOperation? = null
    internal var markAllReadOperation: IMAPOperation? = null
    private var markOperation: IMAPOperation? = null
    private var deleteOperation: IMAPOperation? = null
    internal var expungeOperation: IMAPOperation? = null
    private var folderOperation: IMAPOperation? = null
    internal var folderInfoOperation: IMAPFolderInfoOperation? = null
    internal var previewOperation: IMAPFetchParsedContentOperation? = null
    private var identityOperation: IMAPIdentityOperation? = null
    private var idleOperation: IMAPIdleOperation? = null
    /**
     * Pending IDLE retry posted on the main looper. It is kept so stopIdleMonitoring and
     * scheduleIdleRetry can remove it first, leaving at most one queued.
     */
    private var idleRetryRunnable: Runnable? = null
    private val idleHandler = Handler(Looper.getMainLooper())
    /**
     * Folder the running idleOperation watches; startIdleMonitoring returns early when IDLE
     * already runs on the same path.
     */
    private var idleFolderPath: String? = null
    /**
     * Bumped whenever the visible list is reset (refresh, folder switch, starred view, account
     * change). Async callbacks capture the value at start and drop their results once it differs.
     */
    internal var requestGeneration = 0
    /**
     * Full row list of the current view. publish filters it for unread-only mode without changing
     * it.
     */
    internal var rows: List<MailListRow> = emptyList()
    /**
     * Pending body-preview fetches, served one at a time by loadNextPreview.
     */
    private val previewQueue: ArrayDeque<PreviewRequest> = ArrayDeque()
    /**
     * All UIDs from the last SEARCH ALL of the open folder. Pages are cut from it newest first,
     * starting loadedUidCount UIDs from the top. totalMessageCount is its size, or the row count
     * in the cache, search and starred views.
     */
    internal var mailboxUids: IndexSet? = null
    internal var loadedUidCount = 0
    internal var totalMessageCount = 0
    /**
     * Incremented when row contents change but the list is kept (flags, previews, receipts), so
     * the published state still differs.
     */
    internal var contentRevision = 0L
    /**
     * Incremented once per completed first-page load that asked to scroll to the top; observers
     * can react to a change in the value.
     */
    private var scrollToTopRevision = 0L
    /**
     * Blocks overlapping loads in loadMailboxIfNeeded, selectFolder and loadMoreMessages. publish
     * shows it as full-screen loading only while isLoadingMore is false.
     */
    internal var isMailboxLoading = false
    private var isLoadingMore = false
    /**
     * Set by the first loadMailboxIfNeeded and by refreshes, so later loadMailboxIfNeeded calls do
     * nothing.
     */
    private var hasRequestedMailbox = false
    /**
     * While true, a finished page load reruns the cached search instead of replacing rows, and
     * startIdleMonitoring does nothing.
     */
    internal var isShowingSearchResults = false
    internal var isShowingStarredFolder = false
    internal var isShowingUnreadOnly = false
    /**
     * Unread count of the open folder from refreshInboxUnreadCount. It keeps its last value when a
     * search returns no UID set.
     */
    private var inboxUnreadCount = 0
    internal var shouldScrollToTopAfterRefresh = false
    private var inboxUnreadSearchOperation: IMAPSearchOperation? = null
    /**
     * Query of the last cached search, rerun by refreshActiveCachedSearch after new mail was
     * cached while results are shown. isConversationCachedSearch selects which cache search it
     * goes through.
     */
    private var activeCachedSearchQuery: String? = null
    private var isConversationCachedSearch = false
    /**
     * Bumped at the start of each cache coroutine. Only the newest launch may apply its results,
     * so an earlier, slower cache read cannot overwrite a later one.
     */
    internal var cacheTaskToken = 0L
    /**
     * Snapshot of the open folder's status: message count, UIDNEXT, UIDVALIDITY, mod-sequence and
     * first unseen UID. checkIdleFolderStatus reloads the list when any of the five differs from
     * the server's current values.
     */
    private var monitoredFolderMessageCount = 0
    private var monitoredFolderUidNext = 0L
    private var monitoredFolderUidValidity = 0L
    private var monitoredFolderModSequenceValue = 0L
    private var monitoredFolderFirstUnseenUid = 0L
    /**
     * Folders still to search for flagged mail during a starred load; loadNextStarredFolder takes
     * them from the front.
     */
    private val starredFolderPaths: ArrayDeque<String> = ArrayDeque()
    /**
     * Gathers starred rows across folders. Once every folder has been searched, it is copied into
     * rows sorted by date.
     */
    internal val starredRows = mutableListOf<MailListRow>()
    /**
     * Folder list from the server or the cache; displayFolders and movableFolders derive the
     * published lists from it.
     */
    internal var folders: List<MailFolderItem> = emptyList()
    /**
     * Whether members of the custom-folder group are shown. The group header is published either
     * way.
     */
    private var isCustomFolderExpanded = true
    internal var currentFolderName = LanguageManager.text("mail.list.folder.inbox")
    /**
     * True only when the selected folder resolves to SystemFolderType.INBOX; the starred view sets
     * it false.
     */
    internal var isShowingInboxFolder = true

    /**
     * Every event on newMailReceivedEvents triggers a full refreshMailbox. The collector runs in
     * viewModelScope, so it stops when the view model is cleared.
     */
    init {
        viewModelScope.launch {
            ScheduledMailSignalRManager.newMailReceivedEvents.collect {
                refreshMailbox()
            }
        }
    }

    /**
     * Runs the first load only once, and is ignored while a load is running. Cached folders and
     * cached rows of the open folder are shown first (force = true). loadMailbox starts only after
     * that cache read has finished and is still current.
     */
    fun loadMailboxIfNeeded() {
        if (hasRequestedMailbox || isMailboxLoading) return
        hasRequestedMailbox = true
        restoreCachedMailbox(force = true, restoreFolders = true, onCompleted = ::loadMailbox)
    }

    /**
     * Cancels every list operation and the preview queue, then starts a new generation so any
     * callback still in flight is ignored. The unread count is fetched again at once. In the
     * starred view the scroll request is dropped and the view is rebuilt by searching each folder
     * again; other views leave search mode and reload the open folder through loadMailbox.
     */
    fun refreshMailbox(scrollToTopAfterRefresh: Boolean = false) {
        stopIdleMonitoring()
        fetchOperation?.cancel()
        fetchOperation = null
        flagsOperation?.cancel()
        flagsOperation = null
        mailboxSearchOperation?.cancel()
        mailboxSearchOperation = null
        starredSearchOperation?.cancel()
        starredSearchOperation = null
        markAllReadSearchOperation?.cancel()
        markAllReadSearchOperation = null
        inboxUnreadSearchOperation?.cancel()
        inboxUnreadSearchOperation = null
        markAllReadOperation?.cancel()
        markAllReadOperation = null
        markOperation?.cancel()
        markOperation = null
        deleteOperation?.cancel()
        deleteOperation = null
        expungeOperation?.cancel()
        expungeOperation = null
        folderOperation?.cancel()
        folderOperation = null
        folderInfoOperation?.cancel()
        folderInfoOperation = null
        previewOperation?.cancel()
        previewOperation = null
        previewQueue.clear()
        identityOperation?.cancel()
        identityOperation = null
        // The new generation must be set before the loads below, so that they capture the new
        // value.
        requestGeneration += 1
        refreshInboxUnreadCount(requestGeneration)
        shouldScrollToTopAfterRefresh = scrollToTopAfterRefresh && !isShowingStarredFolder
        // Clears the UIDs and page counters, so the first page is cut again from offset 0.
        resetMailboxPagination()
        if (isShowingStarredFolder) {
            rows = emptyList()
            starredRows.clear()
            isMailboxLoading = true
            isLoadingMore = false
            loadStarredMessages(requestGeneration)
            return
        }
        // Cleared before loadMailbox, which sets isMailboxLoading again and publishes.
        isMailboxLoading = false
        isLoadingMore = false
        isShowingSearchResults = false
        hasRequestedMailbox = true
        loadMailbox()
    }

    /**
     * Used when the account changes. sessionManager.cancelMailListSessions is called, and the
     * operation fields are then only set to null rather than cancelled one by one. Folders, rows
     * and the unread count are emptied and the view returns to the plain folder list.
     * restoreCachedMailbox then loads the new account's cached folders, without rows because force
     * is false, before loadMailbox runs.
     */
    fun reloadMailboxAfterAccountChange() {
        stopIdleMonitoring()
        sessionManager.cancelMailListSessions()
        previewQueue.clear()
        starredFolderPaths.clear()
        starredRows.clear()
        rows = emptyList()
        folders = emptyList()
        inboxUnreadCount = 0
        previewOperation = null
        flagsOperation = null
        starredSearchOperation = null
        markAllReadSearchOperation = null
        markAllReadOperation = null
        markOperation = null
        deleteOperation = null
        expungeOperation = null
        folderInfoOperation = null
        identityOperation = null
        requestGeneration += 1
        isMailboxLoading = false
        isLoadingMore = false
        resetMailboxPagination()
        currentFolderName = LanguageManager.text("mail.list.folder.inbox")
        isShowingSearchResults = false
        isShowingStarredFolder = false
        isShowingUnreadOnly = false
        hasRequestedMailbox = true
        restoreCachedMailbox(restoreFolders = true, onCompleted = ::loadMailbox)
    }

    /**
     * Removes one mail by UID from the list and from the cache. When no row has that UID, the
     * cache entry is looked up under the open folder's path. The total is floored at 0, so a count
     * of 0 stays 0, and the unread count is fetched again.
     */
    fun removeDeletedMessage(messageUid: Long) {
        val deletedRow = rows.firstOrNull { it.message.uid() == messageUid }
        rows = rows.filterNot { it.message.uid() == messageUid }
        cacheStore.delete(cacheAccountKey(), deletedRow?.folderPath ?: sessionManager.inboxFolderPath, messageUid)
        totalMessageCount = (totalMessageCount - 1).coerceAtLeast(0)
        publish()
        refreshInboxUnreadCount(requestGeneration)
    }

    /**
     * Ignores UIDs that are not in rows. In the starred view an unstarred mail leaves both rows
     * and starredRows, and the total follows the row count. In any other view only contentRevision
     * changes, so the published state differs even though rows is the same list.
     */
    fun updateStarredMessage(messageUid: Long, starred: Boolean) {
        if (rows.none { it.message.uid() == messageUid }) return
        if (isShowingStarredFolder && !starred) {
            rows = rows.filterNot { it.message.uid() == messageUid }
            starredRows.removeAll { it.message.uid() == messageUid }
            totalMessageCount = rows.size
        }
        contentRevision += 1
        publish()
    }

    /**
     * Changes the seen bit of the row's message in place: or sets it, and and with the inverse
     * clears it. Flags 5 become 4 when marked unread, and 4 becomes 5 when marked read. flags and
     * originalFlags both get the value, because isUnread reads either one. In unread-only mode a
     * mail marked read leaves rows.
     */
    fun updateReadMessage(messageUid: Long, read: Boolean) {
        val targetRow = rows.firstOrNull { it.message.uid() == messageUid } ?: return
        // Bit 1 is the seen flag
        val flags = if (read) {
            targetRow.message.flags() or 1
        } else {
            targetRow.message.flags() and 1.inv()
        }
        targetRow.message.setFlags(flags)
        targetRow.message.setOriginalFlags(flags)
        if (isShowingUnreadOnly && read) {
            rows = rows.filterNot { it.message.uid() == messageUid }
            totalMessageCount = rows.size
        }
        contentRevision += 1
        publish()
        refreshInboxUnreadCount(requestGeneration)
    }

    /**
     * Marks sent mails with a matching Message-ID as having a read receipt, in rows, in
     * starredRows and in the cache. Both ids are normalized first, so an id given as <x> matches a
     * header x. Only rows whose folder is the sent folder are touched. The cache is updated even
     * when no listed row matched, but a publish happens only when one did.
     */
    fun updateReadReceiptMessage(messageId: String) {
        val normalizedMessageId = normalizeMessageId(messageId)
        if (normalizedMessageId.isBlank()) return
        var changed = false
        // Changes matching messages in place and returns the same row objects, so the new list
        // shares its rows with the old one. distinct keeps the keyword from being added twice.
        fun updateRows(source: List<MailListRow>): List<MailListRow> {
            return source.map { row ->
                val sourceMessageId = normalizeMessageId(row.message.header()?.messageID().orEmpty())
                if (row.folderPath == sessionManager.sentFolderPath && sourceMessageId == normalizedMessageId) {
                    row.message.setCustomFlags((row.message.customFlags().orEmpty() + READ_RECEIPT_RECEIVED_FLAG).distinct())
                    changed = true
                }
                row
            }
        }
        rows = updateRows(rows)
        // starredRows is a MutableList kept in place, so each element goes through the same helper
        // one at a time instead of being reassigned.
        for (index in starredRows.indices) {
            starredRows[index] = updateRows(listOf(starredRows[index])).first()
        }
        cacheStore.addCustomFlagByMessageId(
            cacheAccountKey(),
            sessionManager.sentFolderPath.orEmpty(),
            normalizedMessageId,
            READ_RECEIPT_RECEIVED_FLAG
        )
        if (changed) {
            contentRevision += 1
            publish()
        }
    }

    /**
     * Records on sessionManager the tapped row's message and folder, and whether the starred view
     * was showing, for code that later reads the selection.
     */
    fun selectMessage(row: MailListRow) {
        sessionManager.selectedMessage = row.message
        sessionManager.selectedMessageFolderPath = row.folderPath
        sessionManager.selectedMessageFromStarredFolder = isShowingStarredFolder
    }

    /**
     * Reports through onResult: a localized error text, or null once the folder exists and the
     * folder list has been reloaded. The trimmed name is validated, then checked only against
     * existing top-level folders, whose paths contain no slash, backslash or dot. Names compare
     * without case, so "work" is rejected next to a top-level "Work" but not next to
     * "Projects/Work".
     */
    fun createFolder(folderName: String, onResult: (String?) -> Unit = {}) {
        val normalizedName = folderName.trim()
        when (validateFolderName(normalizedName)) {
            FolderNameValidationError.InvalidLength -> {
                onResult(LanguageManager.text("mail.home.create_folder.invalid_length"))
                return
            }
            FolderNameValidationError.ForbiddenCharacter -> {
                onResult(LanguageManager.text("mail.home.create_folder.forbidden_character"))
                return
            }
            null -> Unit
        }
        val isDuplicate = folders.any { folder ->
            folder.path.trim().all { it != '/' && it != '\\' && it != '.' } &&
                folder.displayName.trim().equals(normalizedName, ignoreCase = true)
        }
        if (isDuplicate) {
            onResult(LanguageManager.text("mail.home.create_folder.duplicate"))
            return
        }
        // A create or folder refresh still running is cancelled, because both use folderOperation.
        folderOperation?.cancel()
        folderOperation = sessionManager.mailListImapSession.createFolderOperation(normalizedName)
        val operation = folderOperation
        if (operation == null) {
            // The {error} placeholder is emptied when no operation could be created.
            onResult(LanguageManager.text("mail.home.create_folder.failed").replace("{error}", ""))
            return
        }
        operation.start(object : OperationCallback {
            override fun succeeded() {
                folderOperation = null
                refreshFolderList(onResult)
            }

            override fun failed(error: MailException?) {
                folderOperation = null
                onResult(LanguageManager.text("mail.home.create_folder.failed").replace("{error}", error?.message ?: ""))
            }
        })
    }

    /**
     * Reloads all folders after a create. onResult gets null on success, or the server's error
     * text on failure, with the generic load-failed text when there is none.
     */
    private fun refreshFolderList(onResult: (String?) -> Unit) {
        val operation = sessionManager.mailListImapSession.fetchAllFoldersOperation()
        if (operation == null) {
            onResult(LanguageManager.text("mail.folder.load_failed"))
            return
        }
        folderOperation = operation
        operation.start(object : OperationCallback {
            override fun succeeded() {
                folderOperation = null
                // Unselectable folders are dropped, and a path listed twice keeps its first entry.
                val sourceFolders = operation.folders().orEmpty()
                logFolderList(sourceFolders, "刷新文件夹列表")
                // Flag 4 marks folders that cannot be selected
                folders = sourceFolders
                    .filterNot { folder -> folder.flags() and 4 != 0 }
                    .distinctBy { it.path().orEmpty() }
                    .map { folder -> folder.toFolderItem() }
                // Saved under the current account key, so restoreCachedMailbox with restoreFolders
                // shows the same list before the next server load.
                cacheStore.saveFolders(cacheAccountKey(), folders.map { folder -> folder.toCachedMailFolder() })
                publish()
                onResult(null)
            }

            override fun failed(error: MailException?) {
                folderOperation = null
                Log.w(TAG, "刷新文件夹列表失败: error=${error?.message.orEmpty()}")
                onResult(error?.message ?: LanguageManager.text("mail.folder.load_failed"))
            }
        })
    }

    /**
     * Does nothing in the starred view. Otherwise it searches the open folder for unseen mail and
     * stores the seen bit on all found UIDs in one request; an empty result ends quietly. Earlier
     * mark-all and single-mark operations are cancelled first. After the store the unread count is
     * fetched again, whether the store worked or not.
     */
    fun markAllMessagesAsRead() {
        if (isShowingStarredFolder) return
        val folderPath = sessionManager.inboxFolderPath
        markAllReadSearchOperation?.cancel()
        markAllReadOperation?.cancel()
        markOperation?.cancel()
        markAllReadSearchOperation = sessionManager.mailListImapSession
            .searchOperation(folderPath, IMAPSearchExpression.searchUnread())
        val operation = markAllReadSearchOperation ?: return
        operation.start(object : OperationCallback {
            override fun succeeded() {
                // A newer call has replaced this search, so its result is dropped.
                if (operation !== markAllReadSearchOperation) return
                markAllReadSearchOperation = null
                val uids = operation.uids()
                if (uids == null || uids.count() == 0) return
                // Bit 1 is the seen flag
                val storeOperation = sessionManager.mailListImapSession
                    .storeFlagsByUIDOperation(folderPath, uids, 0, 1, ArrayList<String>())
                // Uses form 0 with flag 1, the same form markSelectedMessages uses when it sets a
                // flag, so the seen bit is added.
                markAllReadOperation = storeOperation
                if (storeOperation == null) {
                    publish(LanguageManager.text("network_error"))
                    return
                }
                storeOperation.start(object : OperationCallback {
                    override fun succeeded() {
                        markAllReadOperation = null
                        contentRevision += 1
                        publish()
                        refreshInboxUnreadCount(requestGeneration)
                    }

                    override fun failed(error: MailException?) {
                        markAllReadOperation = null
                        publish(LanguageManager.text("network_error"))
                        refreshInboxUnreadCount(requestGeneration)
                    }
                })
            }

            override fun failed(error: MailException?) {
                if (operation !== markAllReadSearchOperation) return
                markAllReadSearchOperation = null
                publish(LanguageManager.text("network_error"))
            }
        })
    }

    /**
     * 标记指定邮件的已读/星标状态。
     * @param read starred 为空且本参数非空时，标记为已读 (true) 或未读 (false)。
     */
    fun markSelectedMessages(
        selectedRows: List<MailListRow>,
        starred: Boolean? = null,
        read: Boolean? = null,
        onCompleted: (Boolean) -> Unit = {}
    ) {
        // Flag 4 is flagged (starred), flag 1 is seen
        val flag = if (starred != null) 4 else 1
        // starred wins over read. When both are null the callback gets false and nothing is sent.
        val targetValue = starred ?: read ?: run { onCompleted(false); return }
        // Rows are grouped by folder because each store request addresses one folder. The groups
        // run one after another: each group's success starts the next through processNext.
        val groups = selectedRows.groupBy { it.folderPath }.entries.iterator()

        // After the last group the list is published with a new contentRevision, the unread count
        // is fetched again and true is reported. A failed group stops the chain with false; groups
        // already stored stay changed on the server and in the rows.
        fun processNext() {
            if (!groups.hasNext()) {
                contentRevision += 1
                publish()
                refreshInboxUnreadCount(requestGeneration)
                onCompleted(true)
                return
            }
            val group = groups.next()
            val folderPath = group.key
            val rows = group.value
            // The third argument 0 adds the flag and 1 removes it, matching the local update made
            // in succeeded.
            val operation = sessionManager.mailListImapSession.storeFlagsByUIDOperation(
                folderPath,
                IndexSet.indexSet().apply { rows.forEach { row -> addIndex(row.message.uid()) } },
                if (targetValue) 0 else 1,
                flag,
                ArrayList<String>()
            )
            if (operation == null) {
                publish(LanguageManager.text("mail.detail.mark_read_failed"))
                onCompleted(false)
                return
            }
            markOperation = operation
            operation.start(object : OperationCallback {
                override fun succeeded() {
                    // Local flags follow the server. With starred = true on a message whose flags
                    // are 1, flag 4 is or-ed in and the flags become 5. originalFlags is updated
                    // too, because isUnread combines both.
                    rows.forEach { row ->
                        row.message.setFlags(
                            if (targetValue) row.message.flags() or flag else row.message.flags() and flag.inv()
                        )
                        row.message.setOriginalFlags(
                            if (targetValue) row.message.originalFlags() or flag else row.message.originalFlags() and flag.inv()
                        )
                    }
                    processNext()
                }

                override fun failed(error: MailException?) {
                    publish(LanguageManager.text("mail.detail.mark_read_failed"))
                    onCompleted(false)
                }
            })
        }
        processNext()
    }

    /**
     * Rows already in the target folder are dropped first. If none remain, or the target path is
     * blank, onCompleted gets false and no request is sent.
     */
    fun moveMessages(
        selectedRows: List<MailListRow>,
        targetFolderPath: String,
        onCompleted: (Boolean) -> Unit = {}
    ) {
        val groups = selectedRows
            .filterNot { row -> row.folderPath == targetFolderPath }
            .groupBy { row -> row.folderPath }
            .entries
            .iterator()
        if (groups.hasNext() && targetFolderPath.isNotBlank()) {
            moveMessagesInFolders(groups, targetFolderPath, onCompleted)
            return
        }
        onCompleted(false)
    }

    /**
     * Rows without a folder path cannot be addressed and are skipped; if none remain, false is
     * reported.
     */
    fun deleteMessages(selectedRows: List<MailListRow>, onCompleted: (Boolean) -> Unit = {}) {
        val rowsToDelete = selectedRows.filter { it.folderPath.isNotBlank() }
        if (rowsToDelete.isEmpty()) {
            onCompleted(false)
            return
        }
        val groups = rowsToDelete.groupBy { it.folderPath }.entries.iterator()
        deleteMessagesInFolders(groups, onCompleted)
    }

    /**
     * The starred pseudo-folder has its own path. Selecting the folder already open, outside the
     * starred view, reloads it through refreshMailbox unless a load is running. Any other choice
     * cancels the list sessions, starts a new generation and makes the folder current in
     * sessionManager.inboxFolderPath. It then publishes an empty loading list and loads the
     * folder's info.
     */
    fun selectFolder(folder: MailFolderItem) {
        stopIdleMonitoring()
        isShowingUnreadOnly = false
        if (folder.path == "__starred_mail_folder__") {
            selectStarredFolder()
            return
        }
        if (!isShowingStarredFolder && folder.path == sessionManager.inboxFolderPath && !isMailboxLoading) {
            refreshMailbox()
            return
        }
        sessionManager.cancelMailListSessions()
        previewQueue.clear()
        previewOperation = null
        flagsOperation = null
        starredSearchOperation = null
        requestGeneration += 1
        rows = emptyList()
        resetMailboxPagination()
        isMailboxLoading = true
        isLoadingMore = false
        isShowingStarredFolder = false
        currentFolderName = folder.displayName
        isShowingInboxFolder = systemFolderType(folder.flags, folder.path) == SystemFolderType.INBOX
        // Set before restoreCachedMailbox, which reads this path, and before loadFolderInfo, which
        // sets it again.
        sessionManager.inboxFolderPath = folder.path
        isShowingSearchResults = false
        // With force left false no cached rows are restored. The call only publishes the empty
        // loading state, then starts loadFolderInfo if nothing newer has begun.
        restoreCachedMailbox(onCompleted = {
            loadFolderInfo(requestGeneration, sessionManager.activeProvider, folder.path)
        })
    }

    /**
     * Changes only which folders displayFolders returns; the folder data stays the same.
     */
    fun toggleCustomFolders() {
        isCustomFolderExpanded = !isCustomFolderExpanded
        publish()
    }

    /**
     * Shows the starred rows kept in the cache first, then searches every known folder for flagged
     * mail. The cached rows stay in starredRows, and rows found on the server replace them one by
     * one.
     */
    private fun selectStarredFolder() {
        sessionManager.cancelMailListSessions()
        previewQueue.clear()
        previewOperation = null
        flagsOperation = null
        starredSearchOperation = null
        requestGeneration += 1
        rows = emptyList()
        starredRows.clear()
        resetMailboxPagination()
        isMailboxLoading = true
        isLoadingMore = false
        isShowingStarredFolder = true
        isShowingInboxFolder = false
        isShowingUnreadOnly = false
        isShowingSearchResults = false
        currentFolderName = LanguageManager.text("mail.list.folder.star")
        restoreCachedStarredMessages {
            loadStarredMessages(requestGeneration)
        }
    }

    /**
     * Queues each distinct, non-blank folder path once, in the order of folders, then walks them
     * one at a time.
     */
    private fun loadStarredMessages(generation: Int) {
        starredFolderPaths.clear()
        folders.map { folder -> folder.path }
            .filter { path -> path.isNotBlank() }
            .distinct()
            .forEach { path -> starredFolderPaths.addLast(path) }
        loadNextStarredFolder(generation)
    }

    /**
     * Handles one folder per call and is called again from the callbacks. A folder is skipped when
     * its search or fetch cannot be created, fails, or finds nothing. When the queue is empty,
     * starredRows becomes rows sorted by header date, newest first. compareByDescending puts mails
     * without a date last, because null sorts below any date.
     */
    internal fun loadNextStarredFolder(generation: Int) {
        if (generation != requestGeneration || !isShowingStarredFolder) return
        val folderPath = if (starredFolderPaths.isEmpty()) null else starredFolderPaths.removeFirst()
        if (folderPath == null) {
            rows = starredRows.sortedWith(compareByDescending { row -> row.message.header()?.date() })
            totalMessageCount = rows.size
            isMailboxLoading = false
            publish()
            return
        }
        starredSearchOperation = sessionManager.mailListImapSession
            .searchOperation(folderPath, IMAPSearchExpression.searchFlagged())
        val operation = starredSearchOperation
        if (operation == null) {
            loadNextStarredFolder(generation)
            return
        }
        operation.start(object : OperationCallback {
            override fun succeeded() {
                if (operation !== starredSearchOperation || generation != requestGeneration) return
                starredSearchOperation = null
                val uids = operation.uids()
                if (uids == null || uids.count() == 0) {
                    loadNextStarredFolder(generation)
                    return
                }
                // Request kind 515: flags, headers and extra headers
                val fetchOperation = sessionManager.mailListImapSession
                    .fetchMessagesByUIDOperation(folderPath, 515, uids)
                // Uses flagsOperation, the same field as the regular flags fetch, so the check
                // below also drops this result after a refresh.
                flagsOperation = fetchOperation
                if (fetchOperation == null) {
                    loadNextStarredFolder(generation)
                    return
                }
                fetchOperation.start(object : OperationCallback {
                    override fun succeeded() {
                        if (fetchOperation !== flagsOperation || generation != requestGeneration) return
                        flagsOperation = null
                        for (message in fetchOperation.messages().orEmpty()) {
                            // Preview, attachment names and body presence come from the cache when
                            // the mail was cached before; otherwise the row starts with an empty
                            // preview.
                            val cachedMail = cacheStore.find(cacheAccountKey(), folderPath, message.uid())
                            // A row restored from the cache is replaced, so each mail is listed once.
                            starredRows.removeAll { it.folderPath == folderPath && it.message.uid() == message.uid() }
                            starredRows.add(
                                MailListRow(
                                    message,
                                    cachedMail?.let { cached -> cachedPreview(cached) }.orEmpty(),
                                    cachedMail?.attachmentNames.orEmpty(),
                                    folderPath,
                                    null,
                                    cachedMail != null &&
                                        MailBodyRenderer.hasVisibleBody(cachedMail.htmlBody, cachedMail.plainTextBody)
                                )
                            )
                        }
                        loadNextStarredFolder(generation)
                    }

                    override fun failed(error: MailException?) {
                        if (fetchOperation !== flagsOperation || generation != requestGeneration) return
                        flagsOperation = null
                        loadNextStarredFolder(generation)
                    }
                })
            }

            override fun failed(error: MailException?) {
                if (operation !== starredSearchOperation || generation != requestGeneration) return
                starredSearchOperation = null
                loadNextStarredFolder(generation)
            }
        })
    }

    /**
     * Searches the cache of every folder by text, not the server. The query is kept so the search
     * can be run again.
     */
    fun searchCachedMessages(query: String) {
        activeCachedSearchQuery = query
        isConversationCachedSearch = false
        executeCachedSearch(query)
    }

    /**
     * Lists cached mails across all folders for a conversation with the given contact, passing the
     * current account email to the cache search together with it.
     */
    fun searchCachedMessagesByConversation(contactEmail: String) {
        activeCachedSearchQuery = contactEmail
        isConversationCachedSearch = true
        executeCachedSearch(contactEmail)
    }

    /**
     * The view is marked as search results before the read starts. The read runs on the IO
     * dispatcher, and its rows are applied on the main thread only if no other cache task, refresh
     * or account switch has happened since.
     */
    private fun executeCachedSearch(query: String) {
        isShowingSearchResults = true
        val accountKey = cacheAccountKey()
        val generation = requestGeneration
        cacheTaskToken += 1
        val token = cacheTaskToken
        val conversationSearch = isConversationCachedSearch
        viewModelScope.launch(Dispatchers.IO) {
            val cachedMails = if (conversationSearch) {
                cacheStore.searchConversationAllFolders(accountKey, sessionManager.currentAccountEmail, query)
            } else {
                cacheStore.searchAllFolders(accountKey, query)
            }
            val cachedRows = cachedMails.map { cached ->
                MailListRow(
                    cached.toImapMessage(),
                    cachedPreview(cached),
                    cached.attachmentNames,
                    cached.folderPath,
                    null,
                    MailBodyRenderer.hasVisibleBody(cached.htmlBody, cached.plainTextBody)
                )
            }
            withContext(Dispatchers.Main.immediate) {
                if (token != cacheTaskToken || generation != requestGeneration || accountKey != cacheAccountKey()) {
                    return@withContext
                }
                rows = cachedRows
                totalMessageCount = rows.size
                isMailboxLoading = false
                isLoadingMore = false
                publish()
            }
        }
    }

    /**
     * Runs only while a cached search query is set.
     */
    private fun refreshActiveCachedSearch() {
        activeCachedSearchQuery?.let(::executeCachedSearch)
    }

    /**
     * Filtering happens in publish, so turning the filter off shows every loaded row again without
     * a fetch.
     */
    fun toggleUnreadFilter() {
        if (isShowingStarredFolder) return
        isShowingUnreadOnly = !isShowingUnreadOnly
        publish()
    }

    /**
     * Ignored unless search results are showing. The open folder's cached rows replace the results
     * (force = true). The immediate publish shows the non-search state before that read returns.
     */
    fun clearCachedSearch() {
        if (!isShowingSearchResults) return
        isShowingSearchResults = false
        activeCachedSearchQuery = null
        isConversationCachedSearch = false
        restoreCachedMailbox(force = true)
        publish()
    }

    /**
     * requiresConfiguration stays set in the state until onConfigurationNavigationHandled
     * publishes it as false.
     */
    fun logout() {
        sessionManager.logout()
        publish(requiresConfiguration = true)
    }

    /**
     * Fetches the next page of the open folder. It declines, but still publishes, in the starred
     * view, during a load, before the UID search has finished, or once every UID has been
     * requested. isLoadingMore makes publish show the footer state instead of full-screen loading.
     */
    fun loadMoreMessages() {
        val uids = mailboxUids
        if (isShowingStarredFolder || isMailboxLoading || uids == null || loadedUidCount >= totalMessageCount) {
            publish()
            return
        }
        isMailboxLoading = true
        isLoadingMore = true
        publish()
        fetchMailboxUidPage(
            generation = requestGeneration,
            folderPath = sessionManager.inboxFolderPath,
            uids = uids,
            append = true
        )
    }

    fun onConfigurationNavigationHandled() {
        publish(requiresConfiguration = false)
    }

    /**
     * Stops IDLE and its pending retry, empties both queues and cancels the listed operations
     * before the base class runs.
     */
    override fun onCleared() {
        stopIdleMonitoring()
        previewQueue.clear()
        starredFolderPaths.clear()
        starredRows.clear()
        previewOperation?.cancel()
        flagsOperation?.cancel()
        mailboxSearchOperation?.cancel()
        starredSearchOperation?.cancel()
        markAllReadSearchOperation?.cancel()
        markAllReadOperation?.cancel()
        markOperation?.cancel()
        deleteOperation?.cancel()
        expungeOperation?.cancel()
        folderOperation?.cancel()
        super.onCleared()
    }

    /**
     * Handles one folder group per call and is called again from the callbacks. After the last
     * group the list is refreshed and true is reported. In the trash or junk folder, mails are
     * removed for good: the deleted flag is stored and the folder expunged. Elsewhere they are
     * moved to the trash folder, which must be known. The first failure stops the chain with
     * false.
     */
    internal fun deleteMessagesInFolders(
        groups: Iterator<Map.Entry<String, List<MailListRow>>>,
        onCompleted: (Boolean) -> Unit
    ) {
        // Drops the group's cache entries, then continues with the next group.
        fun finishDeleteGroup(rows: List<MailListRow>, folderPath: String) {
            rows.forEach { row ->
                cacheStore.delete(cacheAccountKey(), folderPath, row.message.uid())
            }
            deleteMessagesInFolders(groups, onCompleted)
        }

        if (!groups.hasNext()) {
            refreshMailbox()
            onCompleted(true)
            return
        }

        val group = groups.next()
        val folderPath = group.key
        val rows = group.value
        val uids = IndexSet.indexSet().apply { rows.forEach { row -> addIndex(row.message.uid()) } }
        val trashFolderPath = sessionManager.trashFolderPath
        val isPermanentDelete = folderPath == trashFolderPath ||
            folderPath == sessionManager.junkFolderPath
        // Without a trash path a non-permanent delete has nowhere to move the mail, so the whole
        // chain ends here.
        if (!isPermanentDelete && trashFolderPath.isNullOrBlank()) {
            publish(LanguageManager.text("mail.detail.delete_failed"))
            onCompleted(false)
            return
        }

        // Flag 8 marks messages as deleted
        val operation: IMAPOperation? = if (isPermanentDelete) {
            sessionManager.mailListImapSession.storeFlagsByUIDOperation(folderPath, uids, 0, 8, ArrayList<String>())
        } else {
            // This branch runs only when isPermanentDelete is false, and the check above has
            // returned in that case unless trashFolderPath is non-blank.
            sessionManager.mailListImapSession.moveMessagesOperation(folderPath, uids, trashFolderPath!!)
        }
        if (operation == null) {
            publish(LanguageManager.text("mail.detail.delete_failed"))
            onCompleted(false)
            return
        }
        deleteOperation = operation
        operation.start(object : OperationCallback {
            override fun succeeded() {
                if (!isPermanentDelete) {
                    finishDeleteGroup(rows, folderPath)
                    return
                }
                val expunge = sessionManager.mailListImapSession.expungeOperation(folderPath)
                expungeOperation = expunge
                // When no expunge can be created, the group still counts as done and its cache
                // entries are removed.
                if (expunge == null) {
                    finishDeleteGroup(rows, folderPath)
                    return
                }
                expunge.start(object : OperationCallback {
                    override fun succeeded() {
                        expungeOperation = null
                        finishDeleteGroup(rows, folderPath)
                    }

                    override fun failed(error: MailException?) {
                        expungeOperation = null
                        publish(LanguageManager.text("mail.detail.delete_failed"))
                        onCompleted(false)
                    }
                })
            }

            override fun failed(error: MailException?) {
                publish(LanguageManager.text("mail.detail.delete_failed"))
                onCompleted(false)
            }
        })
    }

    /**
     * Moves one source-folder group per call into targetFolderPath and deletes that group's cache
     * entries after each success. After the last group the list is refreshed and true is reported;
     * the first failure ends the chain with false.
     */
    internal fun moveMessagesInFolders(
        groups: Iterator<Map.Entry<String, List<MailListRow>>>,
        targetFolderPath: String,
        onCompleted: (Boolean) -> Unit
    ) {
        if (!groups.hasNext()) {
            refreshMailbox()
            onCompleted(true)
            return
        }
        val group = groups.next()
        val sourceFolderPath = group.key
        val rows = group.value
        val operation = sessionManager.mailListImapSession.moveMessagesOperation(
            sourceFolderPath,
            IndexSet.indexSet().apply { rows.forEach { row -> addIndex(row.message.uid()) } },
            targetFolderPath
        )
        if (operation == null) {
            publish(LanguageManager.text("mail.detail.move_failed"))
            onCompleted(false)
            return
        }
        operation.start(object : OperationCallback {
            override fun succeeded() {
                rows.forEach { row ->
                    cacheStore.delete(cacheAccountKey(), sourceFolderPath, row.message.uid())
                }
                moveMessagesInFolders(groups, targetFolderPath, onCompleted)
            }

            override fun failed(error: MailException?) {
                publish(LanguageManager.text("mail.detail.move_failed"))
                onCompleted(false)
            }
        })
    }

    /**
     * Starts a server load. Without configured credentials it only asks the UI for configuration.
     * Otherwise it publishes the loading state and fetches all folders, handing the result to
     * MailboxLoadCallback with the generation taken here. If no folder operation can be created,
     * nothing further starts.
     */
    internal fun loadMailbox() {
        val provider = sessionManager.activeProvider
        if (!provider.isCredentialsConfigured) {
            publish(requiresConfiguration = true)
            return
        }

        val generation = requestGeneration
        isMailboxLoading = true
        publish()
        val operation = sessionManager.mailListImapSession.fetchAllFoldersOperation()
        operation?.start(MailboxLoadCallback(generation, this, operation, provider))
    }

    /**
     * Sends an IMAP client identity before loading folder info. The outcome does not matter:
     * success and failure both go on to loadFolderInfo unless a newer generation has started. If
     * the identity operation cannot be created, it goes straight to loadFolderInfo.
     */
    internal fun send163ClientIdentity(generation: Int, provider: EmailProvider, folderPath: String) {
        val identity = IMAPIdentity().apply {
            setVendor("ZalvaFen")
            setName("Email Android")
            setVersion("1.0")
        }
        val operation = sessionManager.mailListImapSession.identityOperation(identity)
        identityOperation = operation
        if (operation == null) {
            loadFolderInfo(generation, provider, folderPath)
            return
        }
        operation.start(object : OperationCallback {
            override fun succeeded() {
                if (generation != requestGeneration) return
                loadFolderInfo(generation, provider, folderPath)
            }

            override fun failed(error: MailException?) {
                if (generation != requestGeneration) return
                loadFolderInfo(generation, provider, folderPath)
            }
        })
    }

    /**
     * Makes folderPath the open folder and reads its status, which becomes the IDLE snapshot. An
     * empty folder, or missing info, publishes an empty list and starts IDLE at once. Otherwise
     * loading continues with the UID search.
     */
    internal fun loadFolderInfo(generation: Int, provider: EmailProvider, folderPath: String) {
        sessionManager.inboxFolderPath = folderPath
        folderInfoOperation = sessionManager.mailListImapSession.folderInfoOperation(folderPath)
        val operation = folderInfoOperation ?: return
        operation.start(object : OperationCallback {
            override fun succeeded() {
                if (operation !== folderInfoOperation || generation != requestGeneration) return
                folderInfoOperation = null
                val folderInfo = operation.info()
                if (folderInfo != null) {
                    updateMonitoredFolderStatus(folderInfo)
                }
                if ((folderInfo?.messageCount() ?: 0) <= 0) {
                    rows = emptyList()
                    isMailboxLoading = false
                    isLoadingMore = false
                    publish()
                    startIdleMonitoring(folderPath, generation)
                    return
                }
                loadMailboxUids(generation, provider, folderPath)
            }

            override fun failed(error: MailException?) {
                if (operation !== folderInfoOperation || generation != requestGeneration) return
                folderInfoOperation = null
                fail(error)
            }
        })
    }

    /**
     * SEARCH ALL returns every UID of the folder as an IndexSet, and a missing set counts as
     * failure. The set and its size drive pagination, and the first page is fetched with append =
     * false.
     */
    internal fun loadMailboxUids(generation: Int, provider: EmailProvider, folderPath: String) {
        mailboxSearchOperation = sessionManager.mailListImapSession
            .searchOperation(folderPath, IMAPSearchExpression.searchAll())
        val uidOperation = mailboxSearchOperation
        if (uidOperation == null) {
            fail(null)
            return
        }
        uidOperation.start(object : OperationCallback {
            override fun succeeded() {
                if (uidOperation !== mailboxSearchOperation || generation != requestGeneration) return
                mailboxSearchOperation = null
                val uids = uidOperation.uids()
                if (uids == null) {
                    fail(null)
                    return
                }
                mailboxUids = uids
                totalMessageCount = uids.count()
                fetchMailboxUidPage(generation, folderPath, uids, append = false)
            }

            override fun failed(error: MailException?) {
                if (uidOperation !== mailboxSearchOperation || generation != requestGeneration) return
                mailboxSearchOperation = null
                fail(error)
            }
        })
    }

    /**
     * Requests headers for the next PAGE_SIZE UIDs, newest first, starting loadedUidCount UIDs
     * from the top. An empty page ends loading without a request.
     */
    internal fun fetchMailboxUidPage(
        generation: Int,
        folderPath: String,
        uids: IndexSet,
        append: Boolean
    ) {
        val pageUids = uids.newestUidPage(offset = loadedUidCount, limit = PAGE_SIZE)
        if (pageUids.count() == 0) {
            isMailboxLoading = false
            isLoadingMore = false
            publish()
            return
        }
        // Request kind 515: flags, headers and extra headers
        fetchOperation = sessionManager.mailListImapSession.fetchMessagesByUIDOperation(folderPath, 515, pageUids)
        val operation = fetchOperation
        if (operation == null) {
            fail(null)
            return
        }
        val requestedUidCount = pageUids.count()
        operation.start(object : OperationCallback {
            override fun succeeded() {
                if (operation !== fetchOperation || generation != requestGeneration) return
                fetchOperation = null
                // Advances by the number of UIDs requested, not the number of messages returned,
                // so a UID the server no longer has cannot cause the same page to be requested
                // again.
                loadedUidCount += requestedUidCount
                fetchFlagsAndComplete(folderPath, operation.messages().orEmpty(), append, generation)
            }

            override fun failed(error: MailException?) {
                if (operation !== fetchOperation || generation != requestGeneration) return
                fetchOperation = null
                fail(error)
            }
        })
    }

    /**
     * Cuts a page from the highest UIDs downward, walking the ranges from last to first. A range's
     * length counts the UIDs after its first, so a range holds length + 1 UIDs. For ranges 1..5
     * and 10..12 with offset 0 and limit 20, the result is 12, 11, 10, then 5 down to 1. For a
     * single range 1..30 with offset 20, it skips 20 UIDs and yields 10 down to 1.
     */
    private fun IndexSet.newestUidPage(offset: Int, limit: Int): IndexSet {
        val result = IndexSet.indexSet()
        var remainingOffset = offset.toLong()
        var remainingLimit = limit.toLong()
        allRanges().orEmpty().asReversed().forEach { range ->
            if (remainingLimit == 0L) return@forEach
            // Long.MAX_VALUE is kept as it is, because adding 1 to it would overflow.
            val rangeLength = if (range.length == Long.MAX_VALUE) Long.MAX_VALUE else range.length.coerceAtLeast(0L) + 1L
            // A whole range that lies inside the offset is skipped, and its size is subtracted
            // from the offset.
            if (remainingOffset >= rangeLength) {
                remainingOffset -= rangeLength
                return@forEach
            }
            val available = rangeLength - remainingOffset
            val take = minOf(remainingLimit, available)
            // Highest UID not yet skipped in this range. After the first range a page takes from,
            // the offset is 0, so this is the range's last UID.
            val highestUid = range.location + range.length - remainingOffset
            repeat(take.toInt()) { index ->
                result.addIndex(highestUid - index)
            }
            remainingLimit -= take
            remainingOffset = 0L
        }
        return result
    }

    /**
     * Page headers are refreshed with a second, flags-only fetch of the same UIDs, matched back by
     * UID; messages the second fetch does not return keep their header flags. If that operation
     * cannot be created, the page completes with what it has. If it fails, the whole load fails.
     */
    internal fun fetchFlagsAndComplete(
        folderPath: String,
        messages: List<IMAPMessage>,
        append: Boolean,
        generation: Int
    ) {
        if (messages.isEmpty()) {
            completeFetchedMessages(messages, append, generation)
            return
        }
        val uids = IndexSet.indexSet().apply { messages.forEach { message -> addIndex(message.uid()) } }
        // Request kind 1: flags only
        flagsOperation = sessionManager.mailListImapSession.fetchMessagesByUIDOperation(folderPath, 1, uids)
        val operation = flagsOperation
        if (operation == null) {
            completeFetchedMessages(messages, append, generation)
            return
        }
        operation.start(object : OperationCallback {
            override fun succeeded() {
                if (operation !== flagsOperation || generation != requestGeneration) return
                flagsOperation = null
                val flaggedMessages = operation.messages().orEmpty().associateBy { message -> message.uid() }
                messages.forEach { message ->
                    flaggedMessages[message.uid()]?.let { flagged ->
                        message.setFlags(flagged.flags())
                        message.setOriginalFlags(flagged.originalFlags())
                    }
                }
                completeFetchedMessages(messages, append, generation)
            }

            override fun failed(error: MailException?) {
                if (operation !== flagsOperation || generation != requestGeneration) return
                flagsOperation = null
                fail(error)
            }
        })
    }

    /**
     * Turns a fetched page into rows for the open folder. For each message the cache supplies
     * preview, attachment names and body presence, a read-receipt check runs on its header and
     * cached body, and draft rows may get a scheduled time. Each message is saved to the cache
     * with its row's preview, and mails without a full cached body are queued for preview. During
     * a search the search is run again and rows stay as they are; otherwise the page replaces or
     * extends rows and IDLE starts.
     */
    internal fun completeFetchedMessages(messages: List<IMAPMessage>, append: Boolean, generation: Int) {
        if (generation != requestGeneration) return
        val folderPath = sessionManager.inboxFolderPath
        val newRows = messages.map { message ->
            val cachedMail = cacheStore.find(cacheAccountKey(), folderPath, message.uid())
            processMdnNotification(
                message.header(),
                MailBodyRenderer.sanitizePlainTextBody(cachedMail?.plainTextBody, cachedMail?.htmlBody, message.header())
            )
            MailListRow(
                message,
                cachedMail?.let { cached -> cachedPreview(cached) }.orEmpty(),
                cachedMail?.attachmentNames?.takeIf { names -> names.isNotEmpty() }
                    ?: if (sessionManager.activeProvider.usesWMailAttachmentHeader) {
                        MailBodyRenderer.extractRemoteAttachmentNames(message.header())
                    } else {
                        emptyList()
                    },
                folderPath,
                scheduledAtMillis(message, folderPath),
                cachedMail != null && MailBodyRenderer.hasVisibleBody(cachedMail.htmlBody, cachedMail.plainTextBody)
            )
        }.sortedWith(MailRowDateComparator())
        newRows.forEach { row ->
            logMailListRow(row, "列表加载")
        }
        // Remote attachment metadata is saved only when the provider sets
        // usesWMailAttachmentHeader; otherwise an empty list is saved with the mail.
        messages.forEach { message ->
            cacheStore.save(
                cacheAccountKey(),
                folderPath,
                message,
                newRows.firstOrNull { row -> row.message.uid() == message.uid() }?.preview.orEmpty(),
                if (sessionManager.activeProvider.usesWMailAttachmentHeader) {
                    MailBodyRenderer.extractRemoteAttachmentMetadata(message.header())
                } else {
                    emptyList()
                }
            )
        }
        enqueuePreviewRequests(messages, generation, folderPath)
        isMailboxLoading = false
        isLoadingMore = false
        if (isShowingSearchResults) {
            refreshActiveCachedSearch()
            return
        }
        // Pages come newest first, so an appended page holds older mail and goes at the end.
        rows = if (append) rows + newRows else newRows
        // Only a first page uses up the scroll request; load-more pages leave it alone.
        if (!append && shouldScrollToTopAfterRefresh) {
            shouldScrollToTopAfterRefresh = false
            scrollToTopRevision += 1
        }
        publish()
        startIdleMonitoring(folderPath, generation)
    }

    /**
     * Returns null outside the drafts folder or when the header is absent. The value is read as
     * local time in Asia/Shanghai with the pattern yyyy-MM-dd'T'HH:mm:ss. A value without seconds
     * throws inside runCatching and yields null. DateFormat.parse does not have to use the whole
     * text, so anything after the seconds is ignored.
     */
    private fun scheduledAtMillis(message: IMAPMessage, folderPath: String): Long? {
        if (folderPath != sessionManager.draftsFolderPath) return null
        val value = message.header()?.extraHeaderValueForName(SCHEDULED_DATE_HEADER) ?: return null
        return runCatching {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).apply {
                timeZone = TimeZone.getTimeZone("Asia/Shanghai")
            }.parse(value.trim())?.time
        }.getOrNull()
    }

    /**
     * Common end of a failed load. The loading flags and the pending scroll request are cleared
     * and the network error text is published; rows already shown stay.
     */
    internal fun fail(error: MailException?) {
        isMailboxLoading = false
        isLoadingMore = false
        shouldScrollToTopAfterRefresh = false
        publish(LanguageManager.text("network_error"))
    }

    /**
     * Watches the open folder with IMAP IDLE on its own session. Nothing happens for a blank path,
     * a stale generation, the starred view or search results, or when IDLE already runs on this
     * folder. When the operation ends normally the folder status is checked; when it cannot be
     * created or fails, a retry is scheduled.
     */
    internal fun startIdleMonitoring(folderPath: String, generation: Int) {
        if (folderPath.isBlank() || generation != requestGeneration) return
        if (isShowingStarredFolder || isShowingSearchResults) return
        if (idleOperation != null && idleFolderPath == folderPath) return

        // Stops IDLE on any other folder and clears a pending retry before starting.
        stopIdleMonitoring()
        val operation = sessionManager.mailIdleImapSession.idleOperation(folderPath, IDLE_MAX_TIME_SECONDS)
        if (operation == null) {
            Log.w(TAG, "IMAP IDLE 创建失败: folder=$folderPath")
            scheduleIdleRetry(folderPath, generation)
            return
        }
        idleOperation = operation
        idleFolderPath = folderPath
        Log.i(TAG, "IMAP IDLE 监听启动: folder=$folderPath")
        operation.start(object : OperationCallback {
            override fun succeeded() {
                // An IDLE that was replaced, belongs to an older generation or watches another
                // folder ends silently.
                if (idleOperation !== operation || generation != requestGeneration || idleFolderPath != folderPath) return
                idleOperation = null
                idleFolderPath = null
                Log.i(TAG, "IMAP IDLE 监听结束，核对文件夹状态: folder=$folderPath")
                checkIdleFolderStatus(folderPath, generation)
            }

            override fun failed(error: MailException?) {
                // A failure checks only the operation field; the later startIdleMonitoring call
                // does nothing if the generation has moved on.
                if (idleOperation !== operation) return
                idleOperation = null
                idleFolderPath = null
                Log.w(TAG, "IMAP IDLE 监听失败: folder=$folderPath, error=${error?.message.orEmpty()}")
                scheduleIdleRetry(folderPath, generation)
            }
        })
    }

    /**
     * Removes a queued retry and ends the running IDLE with interruptIdle, then cancel. Both
     * fields are cleared, so startIdleMonitoring's same-folder check no longer sees it.
     */
    private fun stopIdleMonitoring() {
        idleRetryRunnable?.let(idleHandler::removeCallbacks)
        idleRetryRunnable = null
        idleOperation?.interruptIdle()
        idleOperation?.cancel()
        idleOperation = null
        idleFolderPath = null
    }

    /**
     * Replaces any queued retry with one that calls startIdleMonitoring after
     * IDLE_RETRY_DELAY_MILLIS (5 s) on the main looper. It passes the generation captured at
     * failure, so a retry that outlives a refresh does nothing.
     */
    private fun scheduleIdleRetry(folderPath: String, generation: Int) {
        idleRetryRunnable?.let(idleHandler::removeCallbacks)
        val runnable = Runnable {
            idleRetryRunnable = null
            startIdleMonitoring(folderPath, generation)
        }
        idleRetryRunnable = runnable
        idleHandler.postDelayed(runnable, IDLE_RETRY_DELAY_MILLIS)
    }

    /**
     * After IDLE ends, compares the folder's status with the snapshot. Any difference updates the
     * snapshot and reloads the list through refreshMailbox. No difference, or missing info,
     * restarts IDLE right away. Results for another folder or an older generation are ignored, and
     * failures schedule a retry.
     */
    private fun checkIdleFolderStatus(folderPath: String, generation: Int) {
        val operation = sessionManager.mailListImapSession.folderInfoOperation(folderPath)
        if (operation == null) {
            Log.w(TAG, "IMAP IDLE 文件夹状态核对创建失败: folder=$folderPath")
            scheduleIdleRetry(folderPath, generation)
            return
        }
        // Uses folderInfoOperation, so a refresh or folder switch that cancels or replaces it
        // disowns this check. The field is cleared only while it still points here.
        folderInfoOperation = operation
        operation.start(object : OperationCallback {
            override fun succeeded() {
                if (folderInfoOperation === operation) {
                    folderInfoOperation = null
                }
                if (generation != requestGeneration || folderPath != sessionManager.inboxFolderPath) return
                val folderInfo = operation.info() ?: run {
                    startIdleMonitoring(folderPath, generation)
                    return
                }
                val hasChanged = hasMonitoredFolderStatusChanged(folderInfo)
                if (hasChanged) {
                    Log.i(TAG, "IMAP IDLE 核对到文件夹变化，刷新邮件列表: folder=$folderPath")
                    updateMonitoredFolderStatus(folderInfo)
                    refreshMailbox()
                } else {
                    Log.i(TAG, "IMAP IDLE 核对后文件夹无变化，重建监听: folder=$folderPath")
                    startIdleMonitoring(folderPath, generation)
                }
            }

            override fun failed(error: MailException?) {
                if (folderInfoOperation === operation) {
                    folderInfoOperation = null
                }
                if (generation != requestGeneration || folderPath != sessionManager.inboxFolderPath) return
                Log.w(TAG, "IMAP IDLE 文件夹状态核对失败: folder=$folderPath, error=${error?.message.orEmpty()}")
                scheduleIdleRetry(folderPath, generation)
            }
        })
    }

    /**
     * A difference in any one of the five values counts; for example, the same message count with
     * a different firstUnseenUid is still a change.
     */
    private fun hasMonitoredFolderStatusChanged(folderInfo: IMAPFolderInfo): Boolean {
        return folderInfo.messageCount() != monitoredFolderMessageCount ||
            folderInfo.uidNext() != monitoredFolderUidNext ||
            folderInfo.uidValidity() != monitoredFolderUidValidity ||
            folderInfo.modSequenceValue() != monitoredFolderModSequenceValue ||
            folderInfo.firstUnseenUid() != monitoredFolderFirstUnseenUid
    }

    /**
     * Snapshot read by hasMonitoredFolderStatusChanged; taken when folder info loads and after a
     * change is detected.
     */
    internal fun updateMonitoredFolderStatus(folderInfo: IMAPFolderInfo) {
        monitoredFolderMessageCount = folderInfo.messageCount()
        monitoredFolderUidNext = folderInfo.uidNext()
        monitoredFolderUidValidity = folderInfo.uidValidity()
        monitoredFolderModSequenceValue = folderInfo.modSequenceValue()
        monitoredFolderFirstUnseenUid = folderInfo.firstUnseenUid()
    }

    /**
     * Logs each folder with its raw flags and the bits read from them; junk and spam test the same
     * bit.
     */
    internal fun logFolderList(folders: List<IMAPFolder>, stage: String) {
        Log.i(TAG, "IMAP 文件夹列表[$stage]: count=${folders.size}")
        folders.forEachIndexed { index, folder ->
            val flags = folder.flags()
            Log.i(
                TAG,
                "IMAP 文件夹[$stage]: index=$index, path=${folder.path()}, delimiter=${folder.delimiter()}, flags=$flags, " +
                    "inbox=${flags and 0x10 != 0}, sent=${flags and 0x20 != 0}, " +
                    "drafts=${flags and 0x200 != 0}, trash=${flags and 0x100 != 0}, " +
                    "junk=${flags and 0x400 != 0}, spam=${flags and 0x400 != 0}, " +
                    "starred=${flags and 0x40 != 0}, noSelect=${flags and 4 != 0}"
            )
        }
    }

    /**
     * Logs at debug level the identifying header fields of one row, with its combined flags,
     * receipt keyword and preview length.
     */
    internal fun logMailListRow(row: MailListRow, stage: String) {
        val message = row.message
        val header = message.header()
        val messageId = header?.messageID().orEmpty()
        val subject = header?.extractedSubject()?.takeIf { it.isNotBlank() } ?: header?.subject().orEmpty()
        val from = header?.from()?.mailbox().orEmpty()
        val date = header?.date()?.time
        val customFlags = message.customFlags().orEmpty()
        val flags = message.flags() or message.originalFlags()
        val mdnReceived = customFlags.any { it.equals(READ_RECEIPT_RECEIVED_FLAG, ignoreCase = true) }
        val previewLength = row.preview.length
        val wMailAttachments = header?.extraHeaderValueForName("X-WMail-Attachments").orEmpty()
        Log.d(
            TAG,
            "邮件列表[$stage]: uid=${message.uid()}, folder=${row.folderPath}, messageId=$messageId, subject=$subject, " +
                "from=$from, date=$date, flags=$flags, customFlags=$customFlags, mdnReceived=$mdnReceived, " +
                "previewLength=$previewLength, X-WMail-Attachments=$wMailAttachments"
        )
    }

    /**
     * Splits a body into 3000-character parts for logging. A 7000-character body logs as parts
     * 1/3, 2/3 and 3/3 of 3000, 3000 and 1000 characters; an empty body logs one <empty> line.
     */
    internal fun logMailBodySession(uid: Long, folderPath: String, fieldName: String, content: String) {
        val chunks = content.chunked(3000)
        if (chunks.isEmpty()) {
            Log.i(TAG, "正文session: uid=$uid, folder=$folderPath, $fieldName=<empty>")
            return
        }
        chunks.forEachIndexed { index, chunk ->
            Log.i(TAG, "正文session: uid=$uid, folder=$folderPath, $fieldName part=${index + 1}/${chunks.size}: $chunk")
        }
    }

    /**
     * Cancels a running UID search and clears the UID set and both counters, so publish offers no
     * more pages until a new search finishes.
     */
    private fun resetMailboxPagination() {
        mailboxSearchOperation?.cancel()
        mailboxSearchOperation = null
        mailboxUids = null
        totalMessageCount = 0
        loadedUidCount = 0
    }

    /**
     * Mails whose cached copy is already full detail are not queued, and their cached HTML is only
     * logged. The rest join the queue tagged with generation and folder, and loading starts if no
     * fetch is running.
     */
    internal fun enqueuePreviewRequests(messages: List<IMAPMessage>, generation: Int, folderPath: String) {
        val pendingMessages = messages.filterNot { message ->
            val cachedMail = cacheStore.find(cacheAccountKey(), folderPath, message.uid())
            if (cachedMail?.isFullDetail == true) {
                logMailBodySession(message.uid(), folderPath, "缓存htmlBody", cachedMail.htmlBody)
                true
            } else {
                false
            }
        }
        Log.i(
            TAG,
            "正文session入队: folder=$folderPath, generation=$generation, messages=${messages.size}, pending=${pendingMessages.size}"
        )
        pendingMessages.forEach { message ->
            previewQueue.addLast(PreviewRequest(message.uid(), generation, folderPath))
        }
        loadNextPreview()
    }

    /**
     * Serves the queue one fetch at a time on the body session. It returns while a fetch is
     * running, and each completion calls it again. Requests from an older generation are dropped
     * without a fetch, and so are requests whose operation cannot be created.
     */
    internal fun loadNextPreview() {
        if (previewOperation != null || previewQueue.isEmpty()) return
        val request = previewQueue.removeFirst()
        Log.i(
            TAG,
            "正文session请求: uid=${request.uid}, folder=${request.folderPath}, requestGeneration=${request.generation}, " +
                "currentGeneration=$requestGeneration"
        )
        if (request.generation != requestGeneration) {
            Log.w(TAG, "正文session跳过: generation不匹配, uid=${request.uid}")
            loadNextPreview()
            return
        }
        val operation = sessionManager.mailBodyImapSession.fetchParsedMessageByUIDOperation(
            request.folderPath,
            request.uid
        )
        previewOperation = operation
        if (operation == null) {
            Log.e(TAG, "正文session请求创建失败: uid=${request.uid}, folder=${request.folderPath}")
            loadNextPreview()
            return
        }
        operation.start(object : OperationCallback {
            override fun succeeded() {
                if (operation !== previewOperation) return
                previewOperation = null
                // A refresh during the fetch has made this body irrelevant, so the queue simply
                // moves on.
                if (request.generation != requestGeneration) {
                    loadNextPreview()
                    return
                }
                val htmlBody = operation.parser()?.htmlBodyRendering().orEmpty()
                logMailBodySession(request.uid, request.folderPath, "htmlBodyRendering", htmlBody)
                // The preview is text rendered from the HTML, cut before any read-receipt machine
                // field.
                val preview = sanitizeMdnText(MailBodyRenderer.renderPreviewTextFromHtml(htmlBody))
                // Matched by UID and folder, because IMAP UIDs are unique only within one folder.
                val rowIndex = rows.indexOfFirst { row ->
                    row.message.uid() == request.uid && row.folderPath == request.folderPath
                }
                // A blank preview, or a row no longer in the list, leaves rows as they are.
                // Otherwise the row is replaced by a copy and contentRevision is bumped.
                if (rowIndex >= 0 && preview.isNotBlank()) {
                    rows = rows.toMutableList().also { updatedRows ->
                        updatedRows[rowIndex] = updatedRows[rowIndex].copy(preview = preview)
                    }
                    contentRevision += 1
                    publish()
                }
                loadNextPreview()
            }

            override fun failed(error: MailException?) {
                if (operation !== previewOperation) return
                previewOperation = null
                Log.e(
                    TAG,
                    "正文session失败: uid=${request.uid}, folder=${request.folderPath}, error=${error?.message.orEmpty()}"
                )
                loadNextPreview()
            }
        })
    }

    /**
     * Detects a read receipt and flags the sent mail it answers. The original id comes from the
     * first In-Reply-To entry, else the first References entry, else an Original-Message-ID: line
     * in the body. The mail counts as a receipt if its subject starts with one of the listed
     * prefixes or its body holds a machine field. The sent folder is searched by Message-ID,
     * matches get READ_RECEIPT_RECEIVED_FLAG, and updateReadReceiptMessage follows. Any missing
     * piece ends the check quietly, and failures are only logged.
     */
    internal fun processMdnNotification(header: MessageHeader?, plainTextBody: String) {
        if (header == null) return
        // (?im) makes ^ match at the start of each line and ignores case. Group 1 is the first run
        // of non-space characters after the field name.
        val originalMessageId = header.inReplyTo().orEmpty().firstOrNull()
            ?: header.references().orEmpty().firstOrNull()
            ?: Regex("(?im)^Original-Message-ID:\\s*(\\S+)")
                .find(plainTextBody)
                ?.groupValues
                ?.getOrNull(1)
            ?: return
        val normalizedMessageId = normalizeMessageId(originalMessageId)
        if (normalizedMessageId.isBlank()) return

        val subject = header.subject().orEmpty()
        val isMdnMessage = subject.startsWith("Displayed:", ignoreCase = true) ||
            subject.startsWith("Read:", ignoreCase = true) ||
            subject.startsWith("已读:") ||
            subject.startsWith("已读：") ||
            MDN_MACHINE_FIELD_PATTERN.containsMatchIn(plainTextBody)
        if (!isMdnMessage) return

        val sentFolder = sessionManager.sentFolderPath ?: return
        val operation = sessionManager.mailListImapSession
            .searchOperation(sentFolder, IMAPSearchExpression.searchHeader("Message-ID", normalizedMessageId))
            ?: return
        operation.start(object : OperationCallback {
            override fun succeeded() {
                val uids = operation.uids()
                if (uids == null || uids.count() == 0) return
                // With form 0 and no flag bits, only the custom keyword is stored.
                val storeOperation = sessionManager.mailListImapSession.storeFlagsByUIDOperation(
                    sentFolder,
                    uids,
                    0,
                    0,
                    arrayListOf(READ_RECEIPT_RECEIVED_FLAG)
                ) ?: return
                storeOperation.start(object : OperationCallback {
                    override fun succeeded() {
                        updateReadReceiptMessage(normalizedMessageId)
                    }

                    override fun failed(error: MailException?) {
                        Log.w(TAG, "Mark MDN failed: ${error?.message}")
                    }
                })
            }

            override fun failed(error: MailException?) {
                Log.w(TAG, "MDN search failed: ${error?.message}")
            }
        })
    }

    /**
     * Makes ids comparable. " rfc822;<id-1@host> " becomes "id-1@host": the text is trimmed, the
     * case-sensitive rfc822; prefix is removed, the text is trimmed again, and leading or trailing
     * angle brackets and quotes are stripped.
     */
    internal fun normalizeMessageId(value: String): String {
        return value.trim()
            .removePrefix("rfc822;")
            .trim()
            .trim('<', '>', '"', '\'')
            .trim()
    }

    /**
     * Cuts the text at the first machine field and removes trailing whitespace. A body "Read."
     * followed by a line "Disposition: x" gives "Read."; text without a field comes back
     * unchanged.
     */
    internal fun sanitizeMdnText(content: String): String {
        val matchedField = MDN_MACHINE_FIELD_PATTERN.find(content) ?: return content
        return content.substring(0, matchedField.range.first).trimEnd()
    }

    /**
     * Prefers text rendered from the cached HTML and falls back to the stored preview. Each is cut
     * before read-receipt fields, and a candidate that is blank or judged a header artifact is
     * rejected. Returns empty when neither candidate qualifies.
     */
    internal fun cachedPreview(cachedMail: CachedMail): String {
        return listOf(
            sanitizeMdnText(MailBodyRenderer.renderPreviewTextFromHtml(cachedMail.htmlBody)),
            sanitizeMdnText(cachedMail.preview)
        ).firstOrNull { it.isNotBlank() && !MailBodyRenderer.isMailHeaderArtifact(it) }
            .orEmpty()
    }

    /**
     * Builds the whole UI state from the fields each time, so any change needs only a publish
     * call. Rows are filtered in unread-only mode, and the starred view reports the pseudo-folder
     * path. Full-screen loading is hidden during load-more, and more pages are offered only
     * outside the starred view while fewer UIDs have been requested than exist. Values posted
     * before the main thread runs collapse to the last one.
     */
    internal fun publish(errorMessage: String? = null, requiresConfiguration: Boolean = false) {
        val visibleRows = if (isShowingUnreadOnly) rows.filter { row -> isUnread(row) } else rows
        val visibleFolders = displayFolders()
        val movableFolders = movableFolders()
        val visibleFolderPath = if (isShowingStarredFolder) "__starred_mail_folder__" else sessionManager.inboxFolderPath
        val visibleLoading = isMailboxLoading && !isLoadingMore
        val visibleHasMoreMessages = !isShowingStarredFolder && loadedUidCount < totalMessageCount
        mutableUiState.postValue(
            MailListUiState(
                visibleRows,
                contentRevision,
                scrollToTopRevision,
                visibleFolders,
                movableFolders,
                currentFolderName,
                visibleFolderPath,
                visibleLoading,
                isLoadingMore,
                visibleHasMoreMessages,
                isShowingSearchResults,
                isShowingUnreadOnly,
                inboxUnreadCount,
                errorMessage,
                requiresConfiguration
            )
        )
    }

    /**
     * Counts unseen mail in the open folder with a UID search. By default a running count is
     * cancelled and started again; with force = false a running one is left alone. The result
     * applies only if the generation is unchanged, and a missing UID set keeps the old count.
     */
    internal fun refreshInboxUnreadCount(generation: Int, force: Boolean = true) {
        if (!force && inboxUnreadSearchOperation != null) return
        inboxUnreadSearchOperation?.cancel()
        val folderPath = sessionManager.inboxFolderPath
        val operation = sessionManager.mailListImapSession
            .searchOperation(folderPath, IMAPSearchExpression.searchUnread())
            ?: return
        inboxUnreadSearchOperation = operation
        operation.start(object : OperationCallback {
            override fun succeeded() {
                if (operation === inboxUnreadSearchOperation) {
                    inboxUnreadSearchOperation = null
                }
                if (generation != requestGeneration) return
                inboxUnreadCount = operation.uids()?.count() ?: return
                publish()
            }

            override fun failed(error: MailException?) {
                if (operation === inboxUnreadSearchOperation) {
                    inboxUnreadSearchOperation = null
                }
            }
        })
    }

    /**
     * A mail counts as read if either flags or originalFlags has the seen bit, so flags 0 with
     * originalFlags 1 counts as read.
     */
    private fun isUnread(row: MailListRow): Boolean {
        val flags = row.message.flags() or row.message.originalFlags()
        // Bit 1 is the seen flag
        return flags and 1 == 0
    }

    /**
     * Order: inbox folders, the starred pseudo-folder, the other system folders by
     * systemFolderDisplayPriority, then, if custom folders exist, their group header and, when
     * expanded, the folders themselves. sortedBy is stable, so folders of equal rank keep the
     * server's order. Server folders typed STARRED are left out; the pseudo-folder stands in their
     * place.
     */
    private fun displayFolders(): List<MailFolderItem> {
        val systemFolders = folders
            .filter { folder -> !isCustomFolder(folder) }
            .filter { folder -> systemFolderType(folder.flags, folder.path) != SystemFolderType.STARRED }
            .sortedBy { folder -> systemFolderDisplayPriority(folder) }
        val customFolders = folders.filter { folder -> isCustomFolder(folder) }
        return buildList {
            addAll(systemFolders.filter { folder -> systemFolderType(folder.flags, folder.path) == SystemFolderType.INBOX })
            // Flag 0x40 marks the starred folder
            add(MailFolderItem("__starred_mail_folder__", LanguageManager.text("mail.list.folder.star"), 64))
            addAll(systemFolders.filter { folder -> systemFolderType(folder.flags, folder.path) != SystemFolderType.INBOX })
            if (customFolders.isNotEmpty()) {
                add(MailFolderItem("__my_folder_group__", LanguageManager.text("mail.list.folder.my"), 0))
                if (isCustomFolderExpanded) addAll(customFolders)
            }
        }
    }

    /**
     * Sort rank. Archive, important and untyped system folders share 6 and come last among system
     * folders.
     */
    private fun systemFolderDisplayPriority(folder: MailFolderItem): Int {
        return when (systemFolderType(folder.flags, folder.path)) {
            SystemFolderType.INBOX -> 0
            SystemFolderType.DRAFTS -> 2
            SystemFolderType.SENT -> 3
            SystemFolderType.TRASH -> 4
            SystemFolderType.JUNK -> 5
            else -> 6
        }
    }

    /**
     * Move targets are real, selectable folders only. Pseudo paths, server folders typed STARRED
     * and folders with the unselectable flag 4 are excluded.
     */
    private fun movableFolders(): List<MailFolderItem> {
        return folders.filter { folder ->
            folder.path.isNotBlank() &&
                folder.path != "__starred_mail_folder__" &&
                folder.path != "__my_folder_group__" &&
                systemFolderType(folder.flags, folder.path) != SystemFolderType.STARRED &&
                folder.flags and 4 == 0
        }
    }

    /**
     * Known system types get a localized name. Other folders use the last path segment after the
     * folder's delimiter, decoded from modified UTF-7: "Projects/Work" with delimiter / gives
     * "Work". A path ending in the delimiter has a blank segment and falls back to the whole path,
     * and a path without the delimiter is used whole.
     */
    internal fun IMAPFolder.toFolderItem(): MailFolderItem {
        val folderPath = path().orEmpty()
        val systemFolderType = systemFolderType(flags(), folderPath)
        val displayName = when (systemFolderType) {
            SystemFolderType.INBOX -> LanguageManager.text("mail.list.folder.inbox")
            SystemFolderType.DRAFTS -> LanguageManager.text("mail.list.folder.drafts")
            SystemFolderType.SENT -> LanguageManager.text("mail.list.folder.sent")
            SystemFolderType.TRASH -> LanguageManager.text("mail.list.folder.trash")
            SystemFolderType.JUNK -> LanguageManager.text("mail.list.folder.junk")
            SystemFolderType.STARRED -> LanguageManager.text("mail.list.folder.star")
            else -> {
                val folderName = folderPath.substringAfterLast(delimiter())
                decodeModifiedUtf7(folderName.ifBlank { folderPath })
            }
        }
        return MailFolderItem(
            path = folderPath,
            displayName = displayName,
            flags = flags()
        )
    }

    internal fun MailFolderItem.toCachedMailFolder(): CachedMailFolder {
        return CachedMailFolder(
            path = path,
            displayName = displayName,
            flags = flags
        )
    }

    /**
     * System folders are named again in the current language rather than taken from the stored
     * name. Other folders keep the stored name, or the decoded path when that name is blank.
     */
    internal fun CachedMailFolder.toMailFolderItem(): MailFolderItem {
        return MailFolderItem(
            path = path,
            displayName = when (systemFolderType(flags, path)) {
                SystemFolderType.INBOX -> LanguageManager.text("mail.list.folder.inbox")
                SystemFolderType.DRAFTS -> LanguageManager.text("mail.list.folder.drafts")
                SystemFolderType.SENT -> LanguageManager.text("mail.list.folder.sent")
                SystemFolderType.TRASH -> LanguageManager.text("mail.list.folder.trash")
                SystemFolderType.JUNK -> LanguageManager.text("mail.list.folder.junk")
                SystemFolderType.STARRED -> LanguageManager.text("mail.list.folder.star")
                else -> displayName.ifBlank { decodeModifiedUtf7(path) }
            },
            flags = flags
        )
    }

    /**
     * Reads cached folders (restoreFolders) and the open folder's cached rows (force) on the IO
     * dispatcher, then applies them on the main thread. A blank account key goes straight to
     * onCompleted. If another cache task, a refresh or an account switch has happened meanwhile,
     * nothing is applied and onCompleted is not called, so a load chained to a stale restore never
     * starts. With force the cached rows replace the list and end the loading state; without it
     * only a publish happens.
     */
    internal fun restoreCachedMailbox(
        force: Boolean = false,
        restoreFolders: Boolean = false,
        onCompleted: (() -> Unit)? = null
    ) {
        val accountKey = cacheAccountKey()
        // Captured before the coroutine starts, so the cached rows belong to the folder that was
        // open at call time.
        val requestedFolderPath = sessionManager.inboxFolderPath
        if (accountKey.isBlank()) {
            onCompleted?.invoke()
            return
        }
        val generation = requestGeneration
        cacheTaskToken += 1
        val token = cacheTaskToken
        viewModelScope.launch(Dispatchers.IO) {
            val cachedFolders = if (restoreFolders) cacheStore.allFolders(accountKey) else emptyList()
            val cachedMails = if (force) cacheStore.all(accountKey, requestedFolderPath) else emptyList()
            val cachedRows = cachedMails.map { cached ->
                MailListRow(
                    cached.toImapMessage(),
                    cachedPreview(cached),
                    cached.attachmentNames,
                    cached.folderPath,
                    null,
                    MailBodyRenderer.hasVisibleBody(cached.htmlBody, cached.plainTextBody)
                )
            }
            withContext(Dispatchers.Main.immediate) {
                if (token != cacheTaskToken || generation != requestGeneration || accountKey != cacheAccountKey()) {
                    return@withContext
                }
                if (restoreFolders) {
                    folders = cachedFolders.map { cached -> cached.toMailFolderItem() }
                }
                if (force) {
                    rows = cachedRows
                    totalMessageCount = rows.size
                    isMailboxLoading = false
                    isLoadingMore = false
                }
                publish()
                onCompleted?.invoke()
            }
        }
    }

    /**
     * Follows the same guarded pattern for the starred view. Cached starred rows fill starredRows
     * and also rows, newest first, before the server search runs through onCompleted.
     */
    private fun restoreCachedStarredMessages(onCompleted: () -> Unit) {
        val accountKey = cacheAccountKey()
        if (accountKey.isBlank()) {
            onCompleted()
            return
        }
        val generation = requestGeneration
        cacheTaskToken += 1
        val token = cacheTaskToken
        viewModelScope.launch(Dispatchers.IO) {
            val cachedRows = cacheStore.starred(accountKey).map { cached ->
                MailListRow(
                    cached.toImapMessage(),
                    cachedPreview(cached),
                    cached.attachmentNames,
                    cached.folderPath,
                    null,
                    MailBodyRenderer.hasVisibleBody(cached.htmlBody, cached.plainTextBody)
                )
            }
            withContext(Dispatchers.Main) {
                if (token != cacheTaskToken || generation != requestGeneration || accountKey != cacheAccountKey()) {
                    return@withContext
                }
                starredRows.clear()
                starredRows.addAll(cachedRows)
                rows = cachedRows.sortedWith(compareByDescending { row -> row.message.header()?.date() })
                totalMessageCount = rows.size
                isMailboxLoading = false
                isLoadingMore = false
                publish()
                onCompleted()
            }
        }
    }

    /**
     * The account email, trimmed and lowercased with the root locale, so differences in case or
     * surrounding spaces never split one account's cache. A blank key makes both restores skip the
     * cache.
     */
    internal fun cacheAccountKey(): String {
        return sessionManager.currentAccountEmail
            .trim()
            .lowercase(Locale.ROOT)
    }

    /**
     * A folder is custom only when it has no bit in SYSTEM_FOLDER_FLAGS and no alias name. A
     * folder with such a bit that systemFolderType does not map is still not custom; it ranks 6
     * among system folders.
     */
    private fun isCustomFolder(folder: MailFolderItem): Boolean {
        if (folder.flags and SYSTEM_FOLDER_FLAGS != 0) return false
        return systemFolderType(folder.flags, folder.path) == SystemFolderType.NONE
    }

    /**
     * Server flag bits win and are tested in this order, so a folder carrying both 0x10 and 0x20
     * is INBOX. Without any of them, the raw and decoded paths are trimmed and compared without
     * case against SYSTEM_FOLDER_ALIASES in declaration order. A folder named "sent items" with no
     * flags becomes SENT, and an unmatched name gives NONE.
     */
    internal fun systemFolderType(flags: Int, path: String): SystemFolderType {
        when {
            flags and 0x10 != 0 -> return SystemFolderType.INBOX
            flags and 0x20 != 0 -> return SystemFolderType.SENT
            flags and 0x200 != 0 -> return SystemFolderType.DRAFTS
            flags and 0x100 != 0 -> return SystemFolderType.TRASH
            flags and 0x400 != 0 -> return SystemFolderType.JUNK
            flags and 0x1000 != 0 -> return SystemFolderType.ARCHIVE
            flags and 0x800 != 0 -> return SystemFolderType.IMPORTANT
            flags and 0x40 != 0 -> return SystemFolderType.STARRED
        }

        val decodedPath = decodeModifiedUtf7(path)
        val candidates = setOf(path, decodedPath)

        return SYSTEM_FOLDER_ALIASES.entries.firstOrNull { (_, values) ->
            candidates.any { candidate ->
                values.any { value -> value.equals(candidate.trim(), ignoreCase = true) }
            }
        }?.key ?: SystemFolderType.NONE
    }

    /**
     * Decodes IMAP modified UTF-7. Text outside &...- runs is copied, "&-" becomes "&", and every
     * other run is read as base64 with ',' in place of '/' and decoded as UTF-16BE. Padding brings
     * a run up to a multiple of four, so a 6-character run gets two '='. A run that fails to
     * decode is kept literally, and an '&' with no closing '-' copies the rest unchanged.
     */
    private fun decodeModifiedUtf7(value: String): String {
        val result = StringBuilder()
        var index = 0
        while (index < value.length) {
            if (value[index] != '&') {
                result.append(value[index])
                index++
                continue
            }
            val end = value.indexOf('-', startIndex = index + 1)
            if (end < 0) {
                result.append(value.substring(index))
                break
            }
            if (end == index + 1) {
                result.append('&')
            } else {
                val encoded = value.substring(index + 1, end).replace(',', '/')
                val padded = encoded + "=".repeat((4 - encoded.length % 4) % 4)
                val decoded = runCatching {
                    String(Base64.decode(padded, Base64.DEFAULT), StandardCharsets.UTF_16BE)
                }.getOrNull()
                if (decoded != null) {
                    result.append(decoded)
                } else {
                    result.append(value.substring(index, end + 1))
                }
            }
            index = end + 1
        }
        return result.toString()
    }
}
