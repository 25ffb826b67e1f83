/*
 * Drives the detail screen for the message currently selected in MailSessionManager. The body
 * comes from MailCacheStore when a full body is cached, or else from an IMAP parsed fetch;
 * rendered HTML, attachments and read-receipt state are pushed out as one MailDetailUiState
 * through LiveData. User actions (delete, move, star, read toggle, recall, attachment download,
 * read-receipt reply) each start an IMAP operation kept in a field. A newer request or onCleared
 * can cancel that operation, and callbacks compare the field against their own operation so stale
 * results are dropped. Read receipts are built and sent as multipart/report messages and recorded
 * with IMAP flags, and incoming receipts are matched against the sent folder.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.zalvafen.Address
import com.zalvafen.IMAPFetchContentOperation
import com.zalvafen.IMAPFetchParsedContentOperation
import com.zalvafen.IMAPMessage
import com.zalvafen.IMAPOperation
import com.zalvafen.IMAPSearchExpression
import com.zalvafen.IMAPSearchOperation
import com.zalvafen.IndexSet
import com.zalvafen.MailException
import com.zalvafen.MessageBuilder
import com.zalvafen.MessageHeader
import com.zalvafen.OperationCallback
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.common.MyApplication
import com.zalvafen.androidexample.data.download.DownloadComponent
import com.zalvafen.androidexample.data.download.DownloadRequest
import com.zalvafen.androidexample.data.file.FileComponent
import com.zalvafen.androidexample.data.local.MailCacheStore
import com.zalvafen.androidexample.data.mailcore.MDNReadReceiptHtmlGenerator
import com.zalvafen.androidexample.data.mailcore.MailAttachmentMetadata
import com.zalvafen.androidexample.data.mailcore.MailBodyRenderer
import com.zalvafen.androidexample.data.mailcore.MailSendStatusManager
import com.zalvafen.androidexample.data.mailcore.MailSessionManager
import com.zalvafen.androidexample.presentation.adapter.EmailWebViewDocumentAdapter
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds one selected message at a time. Most state changes go through publish, which rebuilds the
 * whole state: some fields are carried forward from the current value and one-shot event fields
 * are reset. The selection itself always comes from sessionManager, never from a constructor
 * argument.
 */
class MailDetailViewModel : BaseViewModel() {

    /**
     * Source of the selected message, its folder path, the special folder paths, the active
     * provider and the IMAP session. It is internal because this view model is passed to the
     * recall and MDN helper classes.
     */
    internal val sessionManager = MailSessionManager.getInstance()
    /**
     * Local message cache, addressed by account key (see cacheAccountKey), folder path and UID; it
     * is read on load and written after every successful server change.
     */
    internal val cacheStore = MailCacheStore.getInstance(MyApplication.getInstance())
    /**
     * Written only with postValue, so the value read back right after a publish may still be the
     * previous one until the main thread applies the post. The defaults in publish read this
     * possibly older value.
     */
    private val mutableUiState = MutableLiveData(MailDetailUiState())
    /**
     * Body fetch for the selected message. Its callbacks ignore results unless this field still
     * holds the same operation instance.
     */
    private var fetchOperation: IMAPFetchParsedContentOperation? = null
    /**
     * Second full fetch started after a cache hit to refresh the header, cache entry and
     * read-receipt prompt.
     */
    private var headerFetchOperation: IMAPFetchParsedContentOperation? = null
    /**
     * Automatic mark-as-read started by loadSelectedMail. toggleSelectedMailRead cancels and
     * clears it so its late success cannot overwrite a manual toggle.
     */
    private var markReadOperation: IMAPOperation? = null
    /**
     * Shared by move-to-trash and the flag-deleted step of permanent deletion; both check identity
     * against it.
     */
    private var deleteOperation: IMAPOperation? = null
    /**
     * Second step of permanent deletion, started only after the deleted flag is stored.
     */
    private var expungeOperation: IMAPOperation? = null
    /**
     * Move to a user-chosen folder; a new move cancels the previous one.
     */
    private var moveOperation: IMAPOperation? = null
    /**
     * Star toggle; a new toggle cancels the previous one.
     */
    private var starOperation: IMAPOperation? = null
    /**
     * Adds the read-receipt sent or declined flag; it is cancelled when a different message is
     * loaded or the selection is cleared.
     */
    private var readReceiptFlagOperation: IMAPOperation? = null
    private var readReceiptOppositeFlagOperation: IMAPOperation? = null
    /**
     * Sent-folder search that checks whether an incoming receipt refers to a message this account
     * sent.
     */
    private var mdnSearchOperation: IMAPSearchOperation? = null
    /**
     * IMAP attachment fetches keyed by MIME part id; entries are removed in
     * finishAttachmentDownload and cancelled on message change or onCleared.
     */
    private val attachmentOperations = linkedMapOf<String, IMAPFetchContentOperation>()
    /**
     * Part id to DownloadComponent task id for attachments that have a remote URL, so those tasks
     * can be cancelled together.
     */
    internal val remoteAttachmentTaskIds = linkedMapOf<String, String>()
    /**
     * Part ids whose file exists on disk for the current message. It is rebuilt from disk on every
     * load and never cleared by a download failure.
     */
    private val downloadedAttachmentIds = linkedSetOf<String>()
    /**
     * Part ids with a download in flight; downloadAttachments uses it to skip duplicates. It
     * survives a reload of the same message.
     */
    private val downloadingAttachmentIds = linkedSetOf<String>()
    /**
     * Manual read or unread toggle, separate from markReadOperation so each has its own stale
     * check.
     */
    private var readOperation: IMAPOperation? = null
    /**
     * Blocks a second recall while one runs. Every exit path of moveSelectedMailToTrash resets it,
     * including early failures.
     */
    internal var recallInProgress = false

    val uiState: LiveData<MailDetailUiState> = mutableUiState

    /**
     * Loads the selected message in one of two ways. With no selection it publishes an error. A
     * usable cache entry renders immediately and then starts a background full fetch; otherwise
     * the parsed message is fetched by UID and the result is both cached and published. Either way
     * the message is marked read and checked for being an incoming read receipt.
     */
    fun loadSelectedMail() {
        val message = sessionManager.selectedMessage
        if (message == null) {
            publish(
                errorMessage = LanguageManager.text("mail.detail.no_selection")
            )
            return
        }

        // The inbox is used when the selection has no folder path; later actions use the same
        // fallback so cache keys stay consistent.
        val folderPath = sessionManager.selectedMessageFolderPath ?: sessionManager.inboxFolderPath
        // Same normalization as cacheAccountKey(): surrounding spaces are removed and the text is
        // lower-cased with Locale.ROOT, so the key does not depend on the device locale or on how
        // the address was typed.
        val cacheAccountKey = sessionManager.currentAccountEmail.trim().lowercase(Locale.ROOT)
        logMailDetailSnapshot(message, folderPath, "loadSelectedMail")

        // Any earlier body fetch is dropped even for the same message, because its callback would
        // otherwise publish over this load.
        fetchOperation?.cancel()
        fetchOperation = null
        // Compared against the last published state. Reloading the same message in the same folder
        // keeps attachment downloads and receipt-flag writes running; any other message cancels
        // them.
        val isSameMessage = mutableUiState.value?.selectedMessageUid == message.uid()
        val isSameFolder = mutableUiState.value?.selectedMessageFolderPath == folderPath
        if (!isSameMessage || !isSameFolder) {
            attachmentOperations.values.forEach { it.cancel() }
            attachmentOperations.clear()
            remoteAttachmentTaskIds.values.forEach { DownloadComponent.manager.cancel(it) }
            remoteAttachmentTaskIds.clear()
            downloadingAttachmentIds.clear()
            readReceiptFlagOperation?.cancel()
            readReceiptFlagOperation = null
            readReceiptOppositeFlagOperation?.cancel()
            readReceiptOppositeFlagOperation = null
        }
        // Cleared for every load and refilled by checking files on disk once the attachment list
        // is known.
        downloadedAttachmentIds.clear()
        // Blanks the document and attachment list while loading. readReceiptProcessing stays true
        // only when the same message is reloaded while its receipt flag write is still pending.
        publish(
            isLoading = true,
            documentHtml = null,
            attachments = emptyList(),
            downloadedAttachmentIds = emptySet(),
            downloadingAttachmentIds = downloadingAttachmentIds.toSet(),
            showReadReceiptPrompt = false,
            readReceiptProcessing = isSameMessage &&
                isSameFolder &&
                readReceiptFlagOperation != null
        )
        // The mark-read request is restarted for every load; markSelectedMailAsRead returns at
        // once if the Seen bit is already set.
        markReadOperation?.cancel()
        markReadOperation = null
        markSelectedMailAsRead(message)

        // A cache entry counts only if it holds full detail and at least one non-blank body; a
        // header-only or empty entry falls through to the network fetch.
        val cachedMail = cacheStore.find(cacheAccountKey, folderPath, message.uid())
            ?.takeIf { it.isFullDetail && (it.htmlBody.isNotBlank() || it.plainTextBody.isNotBlank()) }
        if (cachedMail != null) {
            // Attachments come from the cache first. If there are none and the provider uses the
            // WMail attachment header, they are read from the message header and written back to
            // the cache when found, so the next load finds them there. Otherwise the list is
            // empty.
            val wMailAttachments = if (cachedMail.attachments.isNotEmpty()) {
                cachedMail.attachments
            } else if (sessionManager.activeProvider.usesWMailAttachmentHeader) {
                MailBodyRenderer.extractRemoteAttachmentMetadata(message.header()).also { attachments ->
                    if (attachments.isNotEmpty()) {
                        cacheStore.save(
                            accountKey = cacheAccountKey,
                            folderPath = folderPath,
                            message = message,
                            preview = cachedMail.preview,
                            attachments = attachments
                        )
                    }
                }
            } else {
                emptyList()
            }
            downloadedAttachmentIds.clear()
            downloadedAttachmentIds += findDownloadedAttachmentIds(message.uid(), wMailAttachments)
            // Produces the plain text used for fallback rendering; the cached HTML and the header
            // are passed in as well.
            val plainTextBody = MailBodyRenderer.sanitizePlainTextBody(
                cachedMail.plainTextBody,
                cachedMail.htmlBody,
                message.header()
            )
            // First cuts any MDN machine-readable block from the cached HTML. If nothing is left,
            // it uses the escaped plain text, cut the same way. Finally it strips
            // remote-attachment HTML.
            val htmlBody = sanitizeMdnContent(cachedMail.htmlBody)
                .ifBlank { escapeHtml(sanitizeMdnContent(plainTextBody)) }
                .let(MailBodyRenderer::removeRemoteAttachmentHtml)
            // A receipt address saved in the cache wins over the header; a blank cached value
            // falls back to the Disposition-Notification-To or Return-Receipt-To header.
            val readReceiptAddress = cachedMail.readReceiptAddress
                .takeIf { it.isNotBlank() }
                ?: readReceiptAddress(message.header())
            // A receipt counts as handled if the cache says so or any cached flag set shows the
            // MDN system bit or the custom sent or declined flag.
            val readReceiptHandled = cachedMail.isReadReceiptHandled ||
                hasReadReceiptFlag(cachedMail.flags, cachedMail.originalFlags, cachedMail.customFlags)
            // Read-receipt marker text is removed only from the HTML shown; the cached body is
            // left as stored.
            publish(
                documentHtml = EmailWebViewDocumentAdapter.createDocument(
                    removeReadReceiptMarkers(htmlBody)
                ).documentHtml,
                attachments = wMailAttachments,
                downloadedAttachmentIds = downloadedAttachmentIds.toSet(),
                downloadingAttachmentIds = downloadingAttachmentIds.toSet(),
                showReadReceiptPrompt = shouldShowReadReceiptPrompt(
                    message = message,
                    receiptAddress = readReceiptAddress,
                    cacheHandled = readReceiptHandled
                )
            )
            // Checks whether this cached message is itself a receipt for something this account
            // sent.
            processMdnNotification(
                message = message,
                plainTextBody = MailBodyRenderer.sanitizePlainTextBody(
                    cachedMail.plainTextBody,
                    cachedMail.htmlBody,
                    message.header()
                )
            )
            // Even on a cache hit the full message is fetched again, so a header cached in reduced
            // form is replaced and the receipt prompt can be corrected afterwards.
            fetchCompleteHeaderForLog(
                message = message,
                folderPath = folderPath,
                cacheAccountKey = cacheAccountKey,
                preview = cachedMail.preview,
                attachments = wMailAttachments
            )
            return
        }

        Log.i(TAG, "${message.uid()}, folder=$folderPath")
        // A null operation from the session is reported as a load failure with "IMAP" put in the
        // error placeholder.
        val operation = sessionManager.imapSession.fetchParsedMessageByUIDOperation(folderPath, message.uid()) ?: run {
            publish(
                errorMessage = LanguageManager.text("mail.detail.load_failed")
                    .replace("{error}", "IMAP")
            )
            return
        }
        // Stored before start so the callback's identity check can recognize its own operation.
        fetchOperation = operation

        operation.start(object : OperationCallback {
            override fun succeeded() {
                // Drops the result if a newer fetch replaced this one or the user selected another
                // UID or folder in the meantime.
                if (fetchOperation !== operation || sessionManager.selectedMessage?.uid() != message.uid() ||
                    sessionManager.selectedMessageFolderPath != folderPath
                ) {
                    return
                }
                fetchOperation = null
                val parser = operation.parser()
                // The HTML is tried in order: the renderer's body with inline resources replaced,
                // then the parser's own HTML rendering, then the escaped plain text; the first one
                // that is not blank is used.
                var htmlBody = MailBodyRenderer.renderHtmlBody(parser)
                htmlBody = MailBodyRenderer.replaceInlineResources(parser, htmlBody)
                if (htmlBody.isNullOrBlank()) {
                    htmlBody = parser?.htmlRendering()
                }
                if (htmlBody.isNullOrBlank()) {
                    val plainBody = MailBodyRenderer.renderPlainTextBody(parser)
                    htmlBody = escapeHtml(plainBody)
                }
                // The parsed header replaces the message's header, so readReceiptAddress below and
                // later actions see the full header fields.
                parser?.header()?.let { message.setHeader(it) }
                logMailDetailHeader(message, stage = "")
                // Providers using the WMail attachment header describe attachments in the header;
                // all others are read from the MIME part tree.
                val attachments = if (sessionManager.activeProvider.usesWMailAttachmentHeader) {
                    MailBodyRenderer.extractRemoteAttachmentMetadata(parser?.header())
                } else {
                    MailBodyRenderer.extractAttachmentMetadata(parser?.mainPart())
                }
                val plainTextBody = MailBodyRenderer.renderPlainTextBody(parser)
                val htmlWithoutRemoteAttachments = MailBodyRenderer.removeRemoteAttachmentHtml(htmlBody)
                // The cache stores the body with remote-attachment HTML and the MDN machine block
                // removed, so later cache hits need no further cutting.
                val sanitizedHtmlBody = sanitizeMdnContent(htmlWithoutRemoteAttachments)
                // The preview is cut at the MDN machine block the same way as the body.
                cacheStore.updateFullContent(
                    accountKey = cacheAccountKey,
                    folderPath = folderPath,
                    message = message,
                    htmlBody = sanitizedHtmlBody,
                    plainTextBody = plainTextBody,
                    preview = sanitizeMdnText(MailBodyRenderer.renderPreviewText(parser)),
                    attachments = attachments
                )
                // Rebuilt from the final attachment list, because part ids from the parser may
                // differ from the ones shown while loading.
                downloadedAttachmentIds.clear()
                downloadedAttachmentIds += findDownloadedAttachmentIds(message.uid(), attachments)
                val readReceiptAddress = readReceiptAddress(message.header())
                hasReadReceiptMarker(htmlBody.orEmpty(), plainTextBody)
                // No cacheHandled value is passed here, so only the message's own flags can hide
                // the prompt.
                publish(
                    documentHtml = EmailWebViewDocumentAdapter.createDocument(
                        removeReadReceiptMarkers(sanitizedHtmlBody)
                    ).documentHtml,
                    attachments = attachments,
                    downloadedAttachmentIds = downloadedAttachmentIds.toSet(),
                    downloadingAttachmentIds = downloadingAttachmentIds.toSet(),
                    showReadReceiptPrompt = shouldShowReadReceiptPrompt(
                        message = message,
                        receiptAddress = readReceiptAddress
                    )
                )
                // Runs after publishing so a receipt check never delays the body.
                processMdnNotification(message, plainTextBody)
            }

            // The stale check compares the UID only, not the folder.
            override fun failed(error: MailException?) {
                if (fetchOperation !== operation || sessionManager.selectedMessage?.uid() != message.uid()) {
                    return
                }
                fetchOperation = null
                publish(
                    errorMessage = LanguageManager.text("mail.detail.load_failed")
                        .replace("{error}", error?.message.orEmpty())
                )
            }
        })
    }

    /**
     * Cancels the body fetch and receipt-flag writes, then clears the session selection. The final
     * publish() keeps documentHtml and attachments from the current state but resets the loading
     * and event fields.
     */
    fun clearSelectedMail() {
        fetchOperation?.cancel()
        fetchOperation = null
        readReceiptFlagOperation?.cancel()
        readReceiptFlagOperation = null
        readReceiptOppositeFlagOperation?.cancel()
        readReceiptOppositeFlagOperation = null
        sessionManager.clearSelectedMessage()
        publish()
    }

    /**
     * Goes through the same filter as bulk download, so an attachment already downloaded or in
     * flight is skipped.
     */
    fun downloadAttachment(attachment: MailAttachmentMetadata) {
        downloadAttachments(listOf(attachment))
    }

    /**
     * Uses the attachment list last published, not the list in the cache.
     */
    fun downloadAllAttachments() {
        downloadAttachments(mutableUiState.value?.attachments.orEmpty())
    }

    /**
     * Replies to or declines the sender's read-receipt request. Declining only stores a flag.
     * Sending builds a multipart/report message, submits it, and stores the sent flag once
     * delivery succeeds. Every ending publishes readReceiptProcessing = false, and the prompt
     * stays visible unless the flag was stored.
     */
    fun handleReadReceipt(sendReceipt: Boolean) {
        // Ignores taps while a previous reply or decline is still being processed.
        if (mutableUiState.value?.readReceiptProcessing == true) {
            return
        }
        val message = sessionManager.selectedMessage ?: return
        val folderPath = sessionManager.selectedMessageFolderPath ?: sessionManager.inboxFolderPath
        // Marks processing before any work and clears the previous feedback, so the guard above
        // sees a reply in progress.
        publish(showReadReceiptPrompt = true, readReceiptProcessing = true, readReceiptFeedback = null)
        // The cached receipt address takes priority, as in loadSelectedMail.
        val cachedMail = cacheStore.find(cacheAccountKey(), folderPath, message.uid())
        val readReceiptAddress = cachedMail?.readReceiptAddress
            ?.takeIf { it.isNotBlank() }
            ?: readReceiptAddress(message.header())
        // An empty Message-ID blocks sending below, since the report must reference the original
        // message.
        val messageId = message.header()?.messageID().orEmpty()

        if (!sendReceipt) {
            // Declining stores the custom declined keyword; the marker constant is the same string
            // as the flag constant.
            storeReadReceiptFlag(message, folderPath, READ_RECEIPT_DECLINED_MARKER) { success ->
                if (success) {
                    publish(
                        showReadReceiptPrompt = false,
                        readReceiptProcessing = false,
                        readReceiptFeedback = LanguageManager.text("mail.detail.read_receipt.decline")
                    )
                } else {
                    publish(
                        showReadReceiptPrompt = true,
                        readReceiptProcessing = false,
                        errorMessage = LanguageManager.text("mail.detail.read_receipt.send_failed")
                            .replace("{error}", "IMAP")
                    )
                }
            }
            return
        }

        // Stops with a "header" error when the message gives no receipt address or Message-ID; the
        // prompt stays so the user can retry.
        if (readReceiptAddress == null || messageId.isBlank()) {
            publish(
                showReadReceiptPrompt = true,
                readReceiptProcessing = false,
                errorMessage = LanguageManager.text("mail.detail.read_receipt.send_failed")
                    .replace("{error}", "header")
            )
            return
        }
        // Parsing exceptions and addresses without a mailbox part both lead to the "address" error
        // below.
        val recipientAddress = runCatching { Address.addressWithRFC822String(readReceiptAddress) }
            .getOrNull()
            ?.takeIf { !it.mailbox().isNullOrBlank() }
        if (recipientAddress == null) {
            publish(
                showReadReceiptPrompt = true,
                readReceiptProcessing = false,
                errorMessage = LanguageManager.text("mail.detail.read_receipt.send_failed")
                    .replace("{error}", "address")
            )
            return
        }

        val provider = sessionManager.activeProvider
        val subject = message.header()?.subject().orEmpty()
        // The date pattern comes from the localized text table, while the formatting locale is
        // always English (see formatReadReceiptDate).
        val outputDateFormat = LanguageManager.text("mail.detail.read_receipt.date_format")
        val displayedDate = formatReadReceiptDate(Date(), outputDateFormat)
        // The original's send date is used first, then the received date, then the current time.
        val deliveryDate = (message.header()?.date() ?: message.header()?.receivedDate() ?: Date())
            .let { formatReadReceiptDate(it, outputDateFormat) }
        // The same content feeds both the plain-text and the HTML version of the human-readable
        // part.
        val content = MDNReadReceiptHtmlGenerator.Content(
            headline = LanguageManager.text("mail.detail.read_receipt.mail_body")
                .replace("{date}", displayedDate),
            subjectLabel = LanguageManager.text("mail.detail.read_receipt.subject_label"),
            subject = subject,
            recipientLabel = LanguageManager.text("mail.detail.read_receipt.recipient_label"),
            recipient = provider.emailAddress.orEmpty(),
            sentLabel = LanguageManager.text("mail.detail.read_receipt.sent_label"),
            sent = deliveryDate,
            disclaimer = LanguageManager.text("mail.detail.read_receipt.disclaimer")
        )
        val plainTextBody = MDNReadReceiptHtmlGenerator.makePlainText(content)
        val htmlBody = MDNReadReceiptHtmlGenerator.makeHTML(content)

        // Wrapped in angle brackets, for example "id123" or "<id123>" both become "<id123>".
        val formattedMessageId = formatMessageId(messageId)
        // A random UUID without dashes, that is 32 hex characters, gives a boundary unlikely to
        // occur in the body.
        val reportBoundary = UUID.randomUUID().toString().replace("-", "")
        // Taken from the original message's From mailbox, with the receipt address as fallback,
        // and written into the Original-Recipient field.
        val originalRecipient = message.header()?.from()?.mailbox().orEmpty()
            .ifBlank { readReceiptAddress }
        val finalRecipient = provider.emailAddress.orEmpty()
        // The header is addressed back to the requester, threads the report with In-Reply-To and
        // References, and marks it auto-replied.
        val header = MessageHeader().apply {
            setFrom(Address.addressWithMailbox(provider.emailAddress))
            setTo(listOf(recipientAddress))
            setSubject(LanguageManager.text("mail.detail.read_receipt.mail_subject")
                .replace("{subject}", subject))
            setInReplyTo(listOf(formattedMessageId))
            setReferences(listOf(formattedMessageId))
            setDate(Date())
            // Auto-Submitted: auto-replied marks the report as machine-generated.
            setExtraHeader("Auto-Submitted", "auto-replied")
            setExtraHeader("MIME-Version", "1.0")
        }
        // Produces the raw RFC 822 bytes handed to the sender as is, with no further MIME
        // building.
        val data = buildReadReceiptData(
            header = header,
            humanBody = plainTextBody,
            humanHtml = htmlBody,
            originalMessageId = formattedMessageId,
            originalSenderMailbox = originalRecipient,
            finalRecipientMailbox = finalRecipient,
            boundary = reportBoundary
        )
        // The report is not saved to the sent folder. The callback runs only after a submission
        // that was accepted; a false return means it was refused at once.
        val submitted = MailSendStatusManager.send(
            MailSendRequest(
                provider = provider,
                from = Address.addressWithMailbox(provider.emailAddress),
                recipients = listOf(recipientAddress),
                data = data,
                saveToSent = false
            ),
            false
        ) { success, error ->
            if (success) {
                // The sent marker equals the sent flag constant, so storeReadReceiptFlag writes
                // the MDN system bit instead of a custom keyword.
                storeReadReceiptFlag(message, folderPath, READ_RECEIPT_SENT_MARKER) { flagStored ->
                    if (flagStored) {
                        publish(
                            showReadReceiptPrompt = false,
                            readReceiptProcessing = false,
                            readReceiptFeedback = LanguageManager.text("mail.detail.read_receipt.sent")
                        )
                    } else {
                        publish(
                            showReadReceiptPrompt = true,
                            readReceiptProcessing = false,
                            errorMessage = LanguageManager.text("mail.detail.read_receipt.send_failed")
                                .replace("{error}", "IMAP")
                        )
                    }
                }
            } else {
                // A failed send keeps the prompt visible and puts the sender's error text into the
                // message.
                publish(
                    showReadReceiptPrompt = true,
                    readReceiptProcessing = false,
                    errorMessage = LanguageManager.text("mail.detail.read_receipt.send_failed")
                        .replace("{error}", error.orEmpty())
                )
            }
        }
        // Covers a refused submission, where no callback will clear the processing state.
        if (!submitted) {
            publish(
                showReadReceiptPrompt = true,
                readReceiptProcessing = false,
                errorMessage = LanguageManager.text("mail.detail.read_receipt.send_failed")
                    .replace("{error}", "")
            )
        }
    }

    /**
     * Messages already in the trash or junk folder are deleted for good; messages anywhere else
     * are moved to the trash.
     */
    fun deleteSelectedMail() {
        val message = sessionManager.selectedMessage ?: return
        val folderPath = sessionManager.selectedMessageFolderPath ?: sessionManager.inboxFolderPath
        if (folderPath == sessionManager.trashFolderPath ||
            folderPath == sessionManager.junkFolderPath
        ) {
            permanentlyDeleteSelectedMail(message.uid(), folderPath)
        } else {
            moveSelectedMailToTrash(message.uid(), folderPath)
        }
    }

    /**
     * Starts a recall of the selected message on the IO dispatcher. The helper receives this view
     * model and uses its internal members, including moveSelectedMailToTrash.
     */
    fun recallSelectedMail() {
        if (recallInProgress) {
            return
        }
        val message = sessionManager.selectedMessage ?: return
        // Unlike other actions there is no inbox fallback; without an explicit folder the recall
        // does nothing.
        val folderPath = sessionManager.selectedMessageFolderPath ?: return
        val uid = message.uid()
        // Set before launching so a repeated call returns at the guard above.
        recallInProgress = true
        publish(isDeleting = true)
        // viewModelScope cancels this coroutine when the view model is cleared.
        viewModelScope.launch(Dispatchers.IO) {
            MailDetailViewModelRecallSelectedMail(folderPath, uid, this@MailDetailViewModel).run()
        }
    }

    /**
     * Moves the selected message to the given folder; on success the cache entry in the source
     * folder is dropped and the selection is cleared.
     */
    fun moveSelectedMailToFolder(targetFolderPath: String) {
        val message = sessionManager.selectedMessage ?: return
        val sourceFolderPath = sessionManager.selectedMessageFolderPath ?: sessionManager.inboxFolderPath
        // A blank target or the current folder is ignored without any message.
        if (targetFolderPath.isBlank() || targetFolderPath == sourceFolderPath) {
            return
        }
        // Only one move runs at a time; the previous one is cancelled.
        moveOperation?.cancel()
        moveOperation = sessionManager.imapSession.moveMessagesOperation(
            sourceFolderPath,
            IndexSet.indexSetWithIndex(message.uid()),
            targetFolderPath
        )
        val operation = moveOperation ?: run {
            publish(errorMessage = LanguageManager.text("mail.detail.move_failed"))
            return
        }
        // This callback does not compare moveOperation with its own operation, unlike the fetch
        // and delete callbacks.
        operation.start(object : OperationCallback {
            override fun succeeded() {
                moveOperation = null
                // The entry is removed from the source folder only; the target folder's cache is
                // filled when that folder is listed.
                cacheStore.delete(cacheAccountKey(), sourceFolderPath, message.uid())
                sessionManager.clearSelectedMessage()
                publish(movedMessageUid = message.uid())
            }

            override fun failed(error: MailException?) {
                moveOperation = null
                publish(
                    errorMessage = error?.message ?: LanguageManager.text("mail.detail.move_failed")
                )
            }
        })
    }

    /**
     * Flips the Flagged bit on the server, then mirrors it locally and in the cache.
     */
    fun toggleSelectedMailStarred() {
        val message = sessionManager.selectedMessage ?: return
        val folderPath = sessionManager.selectedMessageFolderPath ?: sessionManager.inboxFolderPath
        // 4：星标（Flagged）系统标记
        val isStarred = ((message.flags() or message.originalFlags()) and
            4) != 0
        // 1：移除标记，0：添加标记
        val kind = if (isStarred) 1 else 0
        // Cancels an earlier toggle so that only the newest request is kept in starOperation.
        starOperation?.cancel()
        starOperation = sessionManager.imapSession.storeFlagsByUIDOperation(
            folderPath,
            IndexSet.indexSetWithIndex(message.uid()),
            kind,
            4,
            ArrayList()
        )
        // A null operation is reported with the move-failed text.
        val operation = starOperation ?: run {
            publish(errorMessage = LanguageManager.text("mail.detail.move_failed"))
            return
        }
        operation.start(object : OperationCallback {
            override fun succeeded() {
                starOperation = null
                // Starts from flags() only. For example flags = 0 and originalFlags = 4 counts as
                // starred; the next value is 0 and 4.inv(), which is 0.
                val nextFlags = if (isStarred) {
                    message.flags() and 4.inv()
                } else {
                    message.flags() or 4
                }
                // Both flag fields get the same value, so the union checked above agrees with the
                // new state.
                message.setFlags(nextFlags)
                message.setOriginalFlags(nextFlags)
                // The cache stores the new starred state, not the old one.
                cacheStore.updateStarred(cacheAccountKey(), folderPath, message.uid(), !isStarred)
                publish(
                    documentHtml = mutableUiState.value?.documentHtml,
                    isStarred = !isStarred,
                    starredMessageUid = message.uid()
                )
            }

            override fun failed(error: MailException?) {
                starOperation = null
                publish(
                    errorMessage = error?.message ?: LanguageManager.text("mail.detail.move_failed")
                )
            }
        })
    }

    /**
     * Sends the opposite of the current Seen state to the server. It uses its own operation field,
     * so a late automatic mark-read cannot undo the toggle.
     */
    fun toggleSelectedMailRead() {
        val message = sessionManager.selectedMessage ?: return
        val folderPath = sessionManager.selectedMessageFolderPath ?: sessionManager.inboxFolderPath
        // 1：已读（Seen）系统标记
        val isRead = ((message.flags() or message.originalFlags()) and
            1) != 0
        // 1：移除标记，0：添加标记
        val kind = if (isRead) 1 else 0
        // The automatic mark-read from loadSelectedMail is cancelled and cleared, so its callback
        // fails its identity check.
        markReadOperation?.cancel()
        markReadOperation = null
        // Cancels any earlier manual toggle still in flight.
        readOperation?.cancel()
        readOperation = sessionManager.imapSession.storeFlagsByUIDOperation(
            folderPath,
            IndexSet.indexSetWithIndex(message.uid()),
            kind,
            1,
            ArrayList()
        )
        val operation = readOperation ?: run {
            publish(errorMessage = LanguageManager.text("mail.detail.mark_read_failed"))
            return
        }
        Log.d(
            "MailDetailViewModel",
            "${message.uid()}, folder=$folderPath, readBefore=$isRead, requestKind=$kind, systemFlags=1"
        )
        operation.start(object : OperationCallback {
            override fun succeeded() {
                // Ignores results of a toggle that was replaced by a newer one.
                if (readOperation !== operation) {
                    return
                }
                readOperation = null
                // For example flags = 1 (read) gives 1 and 1.inv() = 0; flags = 0 gives 0 or 1 =
                // 1.
                val nextFlags = if (isRead) {
                    message.flags() and 1.inv()
                } else {
                    message.flags() or 1
                }
                message.setFlags(nextFlags)
                message.setOriginalFlags(nextFlags)
                // Keeps the cached read state in step with the server so list screens built from
                // the cache agree.
                if (isRead) {
                    cacheStore.markAsUnread(cacheAccountKey(), folderPath, message.uid())
                } else {
                    cacheStore.markAsRead(cacheAccountKey(), folderPath, message.uid())
                }
                Log.d(
                    "MailDetailViewModel",
                    "${message.uid()}, folder=$folderPath, readAfter=${!isRead}, flags=${message.flags()}, originalFlags=${message.originalFlags()}"
                )
                publish(
                    documentHtml = mutableUiState.value?.documentHtml,
                    isRead = !isRead,
                    readMessageUid = message.uid()
                )
            }

            override fun failed(error: MailException?) {
                if (readOperation !== operation) {
                    return
                }
                readOperation = null
                Log.w(
                    "MailDetailViewModel",
                    "${message.uid()}, folder=$folderPath, readBefore=$isRead, error=${error?.message.orEmpty()}"
                )
                publish(
                    errorMessage = error?.message ?: LanguageManager.text("mail.detail.mark_read_failed")
                )
            }
        })
    }

    /**
     * publish() with defaults clears movedMessageUid and the other one-shot fields after the UI
     * reacted.
     */
    fun onMoveHandled() {
        publish()
    }

    /**
     * Clears deletedMessageUid and recallMessageUid the same way.
     */
    fun onDeletionHandled() {
        publish()
    }

    /**
     * Copies the current state so only this field changes; publish would also reset the loading
     * and event fields.
     */
    fun onReadReceiptReceivedHandled() {
        val currentState = mutableUiState.value ?: MailDetailUiState()
        mutableUiState.postValue(currentState.copy(readReceiptReceivedMessageId = null))
    }

    /**
     * readErrorMessage is carried forward by publish, so only this call or publishReadError
     * changes it.
     */
    fun onReadErrorHandled() {
        val currentState = mutableUiState.value ?: MailDetailUiState()
        mutableUiState.postValue(currentState.copy(readErrorMessage = null))
    }

    /**
     * Clears the feedback text without touching the prompt or processing flags.
     */
    fun onReadReceiptFeedbackHandled() {
        val currentState = mutableUiState.value ?: MailDetailUiState()
        mutableUiState.postValue(currentState.copy(readReceiptFeedback = null))
    }

    /**
     * Cancels every IMAP operation held in fields plus all attachment fetches and remote download
     * tasks before the base class clean-up.
     */
    override fun onCleared() {
        fetchOperation?.cancel()
        headerFetchOperation?.cancel()
        markReadOperation?.cancel()
        deleteOperation?.cancel()
        expungeOperation?.cancel()
        moveOperation?.cancel()
        starOperation?.cancel()
        readReceiptFlagOperation?.cancel()
        readReceiptOppositeFlagOperation?.cancel()
        readOperation?.cancel()
        attachmentOperations.values.forEach { it.cancel() }
        attachmentOperations.clear()
        remoteAttachmentTaskIds.values.forEach { DownloadComponent.manager.cancel(it) }
        remoteAttachmentTaskIds.clear()
        super.onCleared()
    }

    /**
     * Called after a cache hit. It fetches the full parsed message again, installs its header on
     * the message, re-saves the cache entry with the cached preview and attachments, logs the
     * header, and republishes only the receipt prompt. No body is re-rendered.
     */
    private fun fetchCompleteHeaderForLog(
        message: IMAPMessage,
        folderPath: String,
        cacheAccountKey: String,
        preview: String,
        attachments: List<MailAttachmentMetadata>
    ) {
        // Only one refresh runs; an earlier one is cancelled.
        headerFetchOperation?.cancel()
        val operation = sessionManager.imapSession.fetchParsedMessageByUIDOperation(folderPath, message.uid())
            ?: run {
                Log.w(TAG, "${message.uid()}, folder=$folderPath")
                return
            }
        // Stored so that the identity check in the callbacks and onCleared can reach it.
        headerFetchOperation = operation
        Log.i(TAG, "${message.uid()}, folder=$folderPath")
        operation.start(object : OperationCallback {
            override fun succeeded() {
                // Skips the result if another refresh started or another UID is now selected.
                if (headerFetchOperation !== operation ||
                    sessionManager.selectedMessage?.uid() != message.uid()
                ) {
                    return
                }
                headerFetchOperation = null
                val parser = operation.parser()
                // A successful fetch without a header leaves the cached state untouched.
                val completeHeader = parser?.header() ?: run {
                    Log.w(
                        TAG,
                        "缓存详情完整 Header 请求成功但 Header 为空: uid=${message.uid()}"
                    )
                    return
                }
                // The full header must be installed before cacheStore.save and readReceiptAddress,
                // since both read it from the message.
                message.setHeader(completeHeader)
                // Re-saves the entry so the cache holds the full header; preview and attachments
                // are the ones passed in from the cache hit.
                cacheStore.save(
                    cacheAccountKey,
                    folderPath,
                    message,
                    preview,
                    attachments
                )
                logMailDetailHeader(
                    message,
                    stage = "缓存命中后的服务器完整解析",
                    plainTextBodyPreview = MailBodyRenderer.renderPlainTextBody(parser)
                )
                val readReceiptAddress = readReceiptAddress(completeHeader)
                // Reads the handled state from the cache entry just saved.
                val hasReadReceiptMarker = cacheStore.find(cacheAccountKey, folderPath, message.uid())
                    ?.isReadReceiptHandled == true
                // Other fields take publish defaults, so isLoading becomes false and event fields
                // are cleared.
                publish(
                    showReadReceiptPrompt = shouldShowReadReceiptPrompt(
                        message = message,
                        receiptAddress = readReceiptAddress,
                        cacheHandled = hasReadReceiptMarker
                    )
                )
            }

            // Failure is only logged; the cached rendering stays as it was.
            override fun failed(error: MailException?) {
                if (headerFetchOperation !== operation) return
                headerFetchOperation = null
                Log.w(
                    TAG,
                    "${message.uid()}, folder=$folderPath, error=${error?.message.orEmpty()}"
                )
            }
        })
    }

    /**
     * Moves one message to the trash folder. Used by deleteSelectedMail and by the recall helper;
     * recallInProgress decides whether recallMessageUid is published.
     */
    internal fun moveSelectedMailToTrash(messageUid: Long, sourceFolderPath: String) {
        // Captured before any branch resets the flag, so success can still tell that this move was
        // part of a recall.
        val fromRecall = recallInProgress
        val trashFolderPath = sessionManager.trashFolderPath
        // Without a trash folder nothing is sent to the server and the recall lock is released.
        if (trashFolderPath.isNullOrBlank()) {
            recallInProgress = false
            publish(errorMessage = LanguageManager.text("mail.detail.delete_failed"))
            return
        }
        // Published before the server call so the UI can show progress.
        publish(isDeleting = true)
        // Replaces deleteOperation without cancelling the previous one; the identity checks drop
        // the older callback.
        deleteOperation = sessionManager.imapSession.moveMessagesOperation(
            sourceFolderPath,
            IndexSet.indexSetWithIndex(messageUid),
            trashFolderPath
        )
        val operation = deleteOperation ?: run {
            recallInProgress = false
            publish(errorMessage = LanguageManager.text("mail.detail.delete_failed"))
            return
        }
        operation.start(object : OperationCallback {
            override fun succeeded() {
                // Only the latest delete may update cache and selection.
                if (deleteOperation !== operation) return
                deleteOperation = null
                cacheStore.delete(
                    cacheAccountKey(),
                    sourceFolderPath,
                    messageUid
                )
                sessionManager.clearSelectedMessage()
                // Released before publishing so the UI can offer recall again after the event.
                recallInProgress = false
                // recallMessageUid is set only when this move was part of a recall; a plain delete
                // leaves it null.
                publish(
                    deletedMessageUid = messageUid,
                    recallMessageUid = if (fromRecall) messageUid else null
                )
            }

            override fun failed(error: MailException?) {
                if (deleteOperation !== operation) return
                deleteOperation = null
                recallInProgress = false
                publish(errorMessage = error?.message ?: LanguageManager.text("mail.detail.delete_failed"))
            }
        })
    }

    /**
     * Permanent deletion runs in two steps: store the Deleted flag (kind 0 adds it), then expunge
     * the folder. Cache and selection change only after the expunge succeeds.
     */
    private fun permanentlyDeleteSelectedMail(messageUid: Long, folderPath: String) {
        publish(isDeleting = true)
        // 添加 8（Deleted）系统标记，随后执行 expunge
        deleteOperation = sessionManager.imapSession.storeFlagsByUIDOperation(
            folderPath,
            IndexSet.indexSetWithIndex(messageUid),
            0,
            8,
            ArrayList()
        )
        val operation = deleteOperation ?: run {
            publish(errorMessage = LanguageManager.text("mail.detail.delete_failed"))
            return
        }
        operation.start(object : OperationCallback {
            override fun succeeded() {
                // A replaced operation's success must not start an expunge.
                if (deleteOperation !== operation) return
                deleteOperation = null
                // Expunge starts only after the flag is stored; expunging first would keep the
                // message.
                expungeDeletedMail(messageUid, folderPath)
            }

            override fun failed(error: MailException?) {
                if (deleteOperation !== operation) return
                deleteOperation = null
                publish(errorMessage = error?.message ?: LanguageManager.text("mail.detail.delete_failed"))
            }
        })
    }

    /**
     * Expunge acts on the whole folder, so any message there carrying the Deleted flag is removed,
     * not only this UID.
     */
    private fun expungeDeletedMail(messageUid: Long, folderPath: String) {
        expungeOperation = sessionManager.imapSession.expungeOperation(folderPath)
        val operation = expungeOperation ?: run {
            publish(errorMessage = LanguageManager.text("mail.detail.delete_failed"))
            return
        }
        operation.start(object : OperationCallback {
            override fun succeeded() {
                if (expungeOperation !== operation) return
                expungeOperation = null
                // The cache entry is removed only after the server has removed the message.
                cacheStore.delete(cacheAccountKey(), folderPath, messageUid)
                sessionManager.clearSelectedMessage()
                publish(deletedMessageUid = messageUid)
            }

            override fun failed(error: MailException?) {
                if (expungeOperation !== operation) return
                expungeOperation = null
                publish(errorMessage = error?.message ?: LanguageManager.text("mail.detail.delete_failed"))
            }
        })
    }

    /**
     * Sets the Seen flag on the server when the message is unread and then mirrors it locally and
     * in the cache. Failures go to readErrorMessage instead of errorMessage.
     */
    private fun markSelectedMailAsRead(message: IMAPMessage) {
        // Checks both flag fields, so a Seen bit in either counts as read and no request is sent.
        val flags = message.flags() or message.originalFlags()
        if ((flags and 1) != 0) return
        val folderPath = sessionManager.selectedMessageFolderPath ?: sessionManager.inboxFolderPath
        val operation = sessionManager.imapSession.storeFlagsByUIDOperation(
            folderPath,
            IndexSet.indexSetWithIndex(message.uid()),
            0,
            1,
            ArrayList()
        ) ?: return
        markReadOperation = operation
        operation.start(object : OperationCallback {
            override fun succeeded() {
                if (markReadOperation !== operation) return
                // Each field gets the bit added to its own value, unlike the manual toggle, which
                // copies one value into both.
                message.setFlags(message.flags() or 1)
                message.setOriginalFlags(message.originalFlags() or 1)
                cacheStore.markAsRead(cacheAccountKey(), folderPath, message.uid())
                markReadOperation = null
                // Keeps the current loading indicator, since the body fetch may still be running
                // when this succeeds.
                publish(
                    isLoading = mutableUiState.value?.isLoading ?: false,
                    isRead = true,
                    readMessageUid = message.uid()
                )
            }

            override fun failed(error: MailException?) {
                if (markReadOperation !== operation) return
                markReadOperation = null
                // Routed to readErrorMessage so a failed mark-read does not replace the body or
                // the general error.
                publishReadError(
                    LanguageManager.text("mail.detail.load_failed")
                        .replace("{error}", error?.message.orEmpty())
                )
            }
        })
    }

    /**
     * For each attachment not already downloaded or in flight, one of four outcomes applies: an
     * existing file counts as done, a remote URL is queued in DownloadComponent, an IMAP part
     * fetch is started, or an error is published. All of them end in finishAttachmentDownload or
     * publishAttachmentState.
     */
    private fun downloadAttachments(attachments: List<MailAttachmentMetadata>) {
        val message = sessionManager.selectedMessage ?: return
        val folderPath = sessionManager.selectedMessageFolderPath ?: sessionManager.inboxFolderPath
        val messageUid = message.uid()
        // Filtering on both sets keeps one download per part id, so repeated taps and "download
        // all" skip parts in progress.
        val tasks = attachments.filter { attachment ->
            attachment.partId !in downloadedAttachmentIds &&
                attachment.partId !in downloadingAttachmentIds
        }
        for (attachment in tasks) {
            val directory = attachmentDownloadDirectory(
                uid = messageUid,
                partId = attachment.partId,
                createIfMissing = true
            )
            // The directory helper returns null when it cannot provide the folder; that attachment
            // is reported as failed and the loop continues.
            if (directory == null) {
                publishAttachmentState(
                    errorMessage = LanguageManager.text("mail.detail.attachment.download_failed")
                )
                continue
            }
            // The file name is sanitized before it is joined to the directory.
            val targetFile = File(directory, attachment.fileName.sanitizeAttachmentName())
            // A file left from an earlier download counts as success without any network request.
            if (targetFile.isFile) {
                downloadedAttachmentIds += attachment.partId
                publishAttachmentState(
                    errorMessage = LanguageManager.text("mail.detail.attachment.download_succeeded")
                )
                continue
            }
            // A blank or null URL selects the IMAP path below.
            val remoteUrl = attachment.remoteUrl.takeUnless { it.isNullOrBlank() }
            if (remoteUrl != null) {
                // The task id is kept in both the map and the in-flight set so cancellation and
                // duplicate checks work until completion.
                val taskId = DownloadComponent.manager.enqueue(
                    DownloadRequest(FileComponent.downloadUrl(remoteUrl), targetFile)
                )
                remoteAttachmentTaskIds[attachment.partId] = taskId
                downloadingAttachmentIds += attachment.partId
                publishAttachmentState(
                    errorMessage = LanguageManager.text("mail.detail.attachment.download_started")
                )
                // Waits for the task in viewModelScope; the map entry is removed before finishing,
                // whatever the outcome.
                viewModelScope.launch {
                    val success = DownloadComponent.await(taskId)
                    // Removed here rather than in finishAttachmentDownload, which only handles
                    // IMAP operations and the in-flight set.
                    remoteAttachmentTaskIds.remove(attachment.partId)
                    finishAttachmentDownload(
                        messageUid = messageUid,
                        attachmentPartId = attachment.partId,
                        outputFile = if (success) targetFile else null
                    )
                }
                continue
            }
            // Fetches the part by UID, part id and transfer encoding from the message's folder.
            val imapSession = sessionManager.imapSession
            val operation = imapSession.fetchMessageAttachmentByUIDOperation(
                folderPath,
                messageUid,
                attachment.partId,
                attachment.encoding
            )
            // A null operation is reported as failed and not marked as in flight.
            if (operation == null) {
                publishAttachmentState(
                    errorMessage = LanguageManager.text("mail.detail.attachment.download_failed")
                )
                continue
            }
            // Registered before start, because a synchronous callback would otherwise find nothing
            // to remove.
            downloadingAttachmentIds += attachment.partId
            attachmentOperations[attachment.partId] = operation
            publishAttachmentState(
                errorMessage = LanguageManager.text("mail.detail.attachment.download_started")
            )
            // An exception thrown by start is handled like a failed fetch, so the part does not
            // stay in the in-flight set.
            runCatching {
                operation.start(object : OperationCallback {
                    override fun succeeded() {
                        // 将下载到的附件内容写入目标文件，写入失败视为下载失败
                        val outputFile = runCatching {
                            directory.mkdirs()
                            targetFile.writeBytes(operation.data())
                            targetFile
                        }.getOrNull()
                        finishAttachmentDownload(
                            messageUid = messageUid,
                            attachmentPartId = attachment.partId,
                            outputFile = outputFile
                        )
                    }

                    override fun failed(error: MailException?) {
                        finishAttachmentDownload(
                            messageUid = messageUid,
                            attachmentPartId = attachment.partId,
                            outputFile = null
                        )
                    }
                })
            }.onFailure {
                // Passing null as the output file reports the download as failed.
                finishAttachmentDownload(messageUid, attachment.partId, null)
            }
        }
    }

    /**
     * Completes one download. Results for a message that is no longer selected are ignored;
     * otherwise the part leaves the in-flight set and counts as downloaded only if the file
     * exists.
     */
    internal fun finishAttachmentDownload(
        messageUid: Long,
        attachmentPartId: String,
        outputFile: File?
    ) {
        // Ignoring results for a different selection keeps one message's part ids out of another's
        // sets.
        val selectedMessage = sessionManager.selectedMessage
        if (selectedMessage == null || selectedMessage.uid() != messageUid) {
            return
        }
        // Removing a key that is not present does nothing, so the remote path can call this
        // safely.
        attachmentOperations.remove(attachmentPartId)
        downloadingAttachmentIds -= attachmentPartId
        // Success is decided by the file on disk; the data from the fetch itself is not checked.
        val success = outputFile?.isFile == true
        if (success) {
            downloadedAttachmentIds += attachmentPartId
        }
        publishAttachmentState(
            errorMessage = LanguageManager.text(
                if (success) {
                    "mail.detail.attachment.download_succeeded"
                } else {
                    "mail.detail.attachment.download_failed"
                }
            )
        )
    }

    /**
     * The progress and result texts for downloads travel in the errorMessage field alongside
     * copies of both id sets.
     */
    private fun publishAttachmentState(errorMessage: String? = null) {
        publish(
            errorMessage = errorMessage,
            downloadedAttachmentIds = downloadedAttachmentIds.toSet(),
            downloadingAttachmentIds = downloadingAttachmentIds.toSet()
        )
    }

    /**
     * Only isLoading and readErrorMessage change; document, attachments and event fields keep
     * their current values.
     */
    private fun publishReadError(message: String) {
        val currentState = mutableUiState.value ?: MailDetailUiState()
        mutableUiState.postValue(
            currentState.copy(
                isLoading = false,
                readErrorMessage = message
            )
        )
    }

    /**
     * Trimmed and lower-cased with Locale.ROOT; it must match the key used in loadSelectedMail or
     * the cache lookups miss.
     */
    internal fun cacheAccountKey(): String {
        return sessionManager.currentAccountEmail.trim().lowercase(Locale.ROOT)
    }

    /**
     * Builds a complete new state. documentHtml, attachments, both id sets and the receipt fields
     * default to the current values. isLoading and isDeleting default to false and the event
     * fields to null, so each call resets them unless they are passed. For example
     * publish(isDeleting = true) keeps the body but clears errorMessage.
     */
    internal fun publish(
        isLoading: Boolean = false,
        isDeleting: Boolean = false,
        documentHtml: String? = mutableUiState.value?.documentHtml,
        errorMessage: String? = null,
        deletedMessageUid: Long? = null,
        recallMessageUid: Long? = null,
        movedMessageUid: Long? = null,
        isStarred: Boolean? = null,
        starredMessageUid: Long? = null,
        isRead: Boolean? = null,
        readMessageUid: Long? = null,
        attachments: List<MailAttachmentMetadata> = mutableUiState.value?.attachments.orEmpty(),
        downloadedAttachmentIds: Set<String> = mutableUiState.value?.downloadedAttachmentIds.orEmpty(),
        downloadingAttachmentIds: Set<String> = mutableUiState.value?.downloadingAttachmentIds.orEmpty(),
        showReadReceiptPrompt: Boolean = mutableUiState.value?.showReadReceiptPrompt == true,
        readReceiptProcessing: Boolean = mutableUiState.value?.readReceiptProcessing == true,
        readReceiptFeedback: String? = mutableUiState.value?.readReceiptFeedback,
        readReceiptReceivedMessageId: String? = mutableUiState.value?.readReceiptReceivedMessageId
    ) {
        // Selection, trash membership and starred-folder origin always come from sessionManager,
        // and readErrorMessage is always copied forward.
        mutableUiState.postValue(
            MailDetailUiState(
                selectedMessageUid = sessionManager.selectedMessage?.uid(),
                selectedMessageFolderPath = sessionManager.selectedMessageFolderPath,
                isInTrash = sessionManager.selectedMessageFolderPath ==
                    sessionManager.trashFolderPath,
                isInStarredFolder = sessionManager.selectedMessageFromStarredFolder,
                isLoading = isLoading,
                isDeleting = isDeleting,
                documentHtml = documentHtml,
                errorMessage = errorMessage,
                deletedMessageUid = deletedMessageUid,
                recallMessageUid = recallMessageUid,
                movedMessageUid = movedMessageUid,
                isStarred = isStarred,
                starredMessageUid = starredMessageUid,
                readErrorMessage = mutableUiState.value?.readErrorMessage,
                isRead = isRead,
                readMessageUid = readMessageUid,
                attachments = attachments,
                downloadedAttachmentIds = downloadedAttachmentIds,
                downloadingAttachmentIds = downloadingAttachmentIds,
                showReadReceiptPrompt = showReadReceiptPrompt,
                readReceiptProcessing = readReceiptProcessing,
                readReceiptFeedback = readReceiptFeedback,
                readReceiptReceivedMessageId = readReceiptReceivedMessageId
            )
        )
    }

    /**
     * Disposition-Notification-To is preferred and Return-Receipt-To is the fallback; a blank
     * value counts as absent, and both absent gives null.
     */
    private fun readReceiptAddress(header: MessageHeader?): String? {
        if (header == null) return null
        return header.extraHeaderValueForName("Disposition-Notification-To")
            .takeUnless { it.isNullOrBlank() }
            ?: header.extraHeaderValueForName("Return-Receipt-To")
                .takeUnless { it.isNullOrBlank() }
    }

    /**
     * Assembles the raw receipt message. MessageBuilder renders only the header block, cut at the
     * first blank line. Its Content-Type and Content-Transfer-Encoding lines are removed and a
     * multipart/report Content-Type is added instead. The body holds two parts: the human-readable
     * alternative and the machine-readable disposition fields.
     */
    private fun buildReadReceiptData(
        header: MessageHeader,
        humanBody: String,
        humanHtml: String,
        originalMessageId: String,
        originalSenderMailbox: String,
        finalRecipientMailbox: String,
        boundary: String
    ): ByteArray {
        val headerBlock = MessageBuilder().run {
            setHeader(header)
            setTextBody("")
            val builtMessage = String(data(), Charsets.UTF_8)
            // The builder output is split at the first empty line, with or without carriage
            // returns, so the header block is found in either line-ending style.
            val separator = if (builtMessage.contains("\r\n\r\n")) {
                "\r\n\r\n"
            } else {
                "\n\n"
            }
            // Lines are joined again with CRLF whatever the builder used.
            builtMessage.substringBefore(separator)
                .lineSequence()
                .filterNot { line ->
                    line.startsWith("Content-Type:", ignoreCase = true) ||
                        line.startsWith("Content-Transfer-Encoding:", ignoreCase = true)
                }
                .joinToString("\r\n")
        }
        // Machine-readable part. The empty string gives the blank line between its part headers
        // and its fields, and the disposition states the receipt was sent manually after display.
        val disposition = listOf(
            "Content-Type: message/disposition-notification",
            "Content-Transfer-Encoding: 7bit",
            "",
            "Reporting-UA: EmailKit/1.0",
            "Original-Recipient: rfc822; $originalSenderMailbox",
            "Final-Recipient: rfc822; $finalRecipientMailbox",
            "Original-Message-ID: $originalMessageId",
            "Disposition: manual-action/MDN-sent-manually; displayed"
        ).joinToString("\r\n")
        // Each part starts with the boundary line, and "--boundary--" closes the report; the
        // trailing empty element makes the text end with CRLF.
        val body = listOf(
            "--$boundary",
            buildHumanReadablePart(humanBody, humanHtml),
            "--$boundary",
            disposition,
            "--$boundary--",
            ""
        ).joinToString("\r\n")
        // Header block, CRLF, the report Content-Type line, a blank line, then the body, encoded
        // as UTF-8 bytes.
        return (headerBlock +
            "\r\nContent-Type: multipart/report; report-type=disposition-notification; boundary=\"$boundary\"\r\n\r\n" +
            body)
            .toByteArray(Charsets.UTF_8)
    }

    /**
     * Plain text comes first and HTML second inside a multipart/alternative with its own random
     * boundary, distinct from the outer report boundary.
     */
    private fun buildHumanReadablePart(plainText: String, html: String): String {
        val boundary = "EmailKit_MDN_Alternative_${UUID.randomUUID().toString().replace("-", "")}"
        return listOf(
            "Content-Type: multipart/alternative; boundary=\"$boundary\"",
            "",
            "--$boundary",
            "Content-Type: text/plain; charset=\"UTF-8\"",
            "Content-Transfer-Encoding: 8bit",
            "",
            plainText,
            "--$boundary",
            "Content-Type: text/html; charset=\"UTF-8\"",
            "Content-Transfer-Encoding: 8bit",
            "",
            html,
            "--$boundary--"
        ).joinToString("\r\n")
    }

    /**
     * Always formats with English month and day names; a pattern SimpleDateFormat cannot parse
     * throws IllegalArgumentException.
     */
    private fun formatReadReceiptDate(date: Date, pattern: String): String {
        return SimpleDateFormat(pattern, Locale.ENGLISH).format(date)
    }

    /**
     * Strips surrounding whitespace and angle brackets and wraps the rest in new brackets, so
     * "<id123>" and "id123" both give "<id123>"; blank input gives "".
     */
    private fun formatMessageId(value: String): String {
        val clean = value.trim().removePrefix("").trim().trim(*charArrayOf('<', '>')).trim()
        return if (clean.isBlank()) "" else "<$clean>"
    }

    /**
     * Compares the From mailbox with the account email, ignoring case. A blank account email never
     * matches.
     */
    private fun isCurrentAccountSender(message: IMAPMessage): Boolean {
        val currentEmail = sessionManager.currentAccountEmail.trim()
        if (currentEmail.isBlank()) {
            return false
        }
        val senderEmail = message.header()?.from()?.mailbox().orEmpty().trim()
        return senderEmail.equals(currentEmail, ignoreCase = true)
    }

    /**
     * The prompt shows only when a receipt address exists, the account did not send the message
     * itself, the cache does not mark it handled, and the message carries no MDN flag.
     */
    private fun shouldShowReadReceiptPrompt(
        message: IMAPMessage,
        receiptAddress: String?,
        cacheHandled: Boolean = false
    ): Boolean {
        return receiptAddress != null &&
            !isCurrentAccountSender(message) &&
            !cacheHandled &&
            !message.hasReadReceiptFlag()
    }

    /**
     * Debug log of the identifying headers, the receipt-related headers and every flag form used
     * by hasReadReceiptFlag.
     */
    private fun logMailDetailSnapshot(
        message: IMAPMessage,
        folderPath: String,
        stage: String
    ) {
        val header = message.header()
        val systemFlags = message.flags() or message.originalFlags()
        val customFlags = message.customFlags().orEmpty()
        // 0x20：MDNSent 系统标记
        val hasMdnSentFlag = (systemFlags and 0x20) != 0
        // Keyword comparison ignores case, the same as in hasReadReceiptFlag.
        val hasDeclinedFlag = customFlags.any { it.equals(READ_RECEIPT_DECLINED_FLAG, true) }
        val hasCustomSentFlag = customFlags.any { it.equals(READ_RECEIPT_SENT_FLAG, true) }
        Log.d(
            TAG,
            "$stage]: uid=${message.uid()}, folder=$folderPath, messageId=${header?.messageID().orEmpty()}, " +
                "subject=${header?.subject().orEmpty()}, " +
                "from=${header?.from()?.let { Address.RFC822StringForAddresses(listOf(it)) }.orEmpty()}" +
                Address.RFC822StringForAddresses(header?.to().orEmpty()) +
                Address.RFC822StringForAddresses(header?.cc().orEmpty()) +
                Address.RFC822StringForAddresses(header?.bcc().orEmpty()) +
                ", date=${header?.date()?.time}, receivedDate=${header?.receivedDate()?.time}, " +
                "dispositionNotificationTo=${header?.extraHeaderValueForName("Disposition-Notification-To").orEmpty()}, " +
                "returnReceiptTo=${header?.extraHeaderValueForName("Return-Receipt-To").orEmpty()}, " +
                "autoSubmitted=${header?.extraHeaderValueForName("Auto-Submitted").orEmpty()}, " +
                "flags=${message.flags()}, originalFlags=${message.originalFlags()}, " +
                "flagsContainsMdnSent=$hasMdnSentFlag, customFlags=$customFlags, " +
                "customMdnDeclined=$hasDeclinedFlag, customMdnSent=$hasCustomSentFlag"
        )
    }

    /**
     * Debug log of the full parsed header; a null header logs a warning and stops.
     */
    private fun logMailDetailHeader(
        message: IMAPMessage,
        stage: String,
        plainTextBodyPreview: String? = null
    ) {
        val header = message.header()
        if (header == null) {
            Log.w(TAG, "$stage]: uid=${message.uid()}, header=null")
            return
        }
        val extraHeaders = header.allExtraHeadersNames().orEmpty()
            // 附加头名称可能出现大小写或重复项，这里按小写去重，避免日志重复输出同一条扩展信息。
            .distinctBy { it.lowercase() }
            // 逐条读取扩展头值并拼成多行文本，方便在 Logcat 中直接查看解析结果。
            .joinToString(separator = "\n") { name ->
                val value = header.extraHeaderValueForName(name).orEmpty()
                "$name: $value"
            }
        val from = header.from()
        val sender = header.sender()
        val to = header.to()
        val cc = header.cc()
        val bcc = header.bcc()
        val replyTo = header.replyTo()
        Log.d(
            TAG,
            "$stage]:\n" +
                "Message-ID: ${header.messageID().orEmpty()}\n" +
                "Date: ${header.date()}\n" +
                "Received-Date: ${header.receivedDate()}\n" +
                "From: ${from?.let { Address.RFC822StringForAddresses(listOf(it)) }.orEmpty()}\n" +
                "Sender: ${sender?.let { Address.RFC822StringForAddresses(listOf(it)) }.orEmpty()}" +
                Address.RFC822StringForAddresses(to.orEmpty()) +
                Address.RFC822StringForAddresses(cc.orEmpty()) +
                Address.RFC822StringForAddresses(bcc.orEmpty()) +
                "\nReply-To: ${Address.RFC822StringForAddresses(replyTo.orEmpty())}\n" +
                "Subject: ${header.subject().orEmpty()}\n" +
                "In-Reply-To: ${header.inReplyTo().orEmpty().joinToString()}\n" +
                "References: ${header.references().orEmpty().joinToString()}\n" +
                "Extra-Headers:\n${extraHeaders}" +
                plainTextBodyPreview.orEmpty()
        )
    }

    /**
     * Applies the flag check to the message's own flags, with null custom flags treated as none.
     */
    private fun IMAPMessage.hasReadReceiptFlag(): Boolean {
        return hasReadReceiptFlag(flags(), originalFlags(), customFlags().orEmpty())
    }

    /**
     * True when any given string contains the sent or declined marker text.
     */
    private fun hasReadReceiptMarker(vararg contents: String): Boolean {
        return contents.any {
            it.contains(READ_RECEIPT_SENT_MARKER) ||
                it.contains(READ_RECEIPT_DECLINED_MARKER)
        }
    }

    /**
     * The markers are the flag keyword strings, so any body text containing them is removed before
     * display.
     */
    private fun removeReadReceiptMarkers(content: String): String {
        return content
            .replace(READ_RECEIPT_SENT_MARKER, "")
            .replace(READ_RECEIPT_DECLINED_MARKER, "")
    }

    /**
     * The MDN system bit in either flag field, or a custom sent or declined keyword in any case,
     * counts as handled. For example flags 0 and originalFlags 0x21 gives true.
     */
    private fun hasReadReceiptFlag(
        systemFlags: Int,
        originalFlags: Int,
        customFlags: List<String>
    ): Boolean {
        if (((systemFlags or originalFlags) and 0x20) != 0) {
            return true
        }
        return customFlags.any {
            it.equals(READ_RECEIPT_SENT_FLAG, true) ||
                it.equals(READ_RECEIPT_DECLINED_FLAG, true)
        }
    }

    /**
     * Chooses how the receipt state is written: the sent flag constant selects the MDN system bit,
     * any other value is written as a custom keyword. The result is reported through onResult.
     */
    private fun storeReadReceiptFlag(
        message: IMAPMessage,
        folderPath: String,
        customFlag: String,
        onResult: (Boolean) -> Unit
    ) {
        Log.d(
            TAG,
            "已读回执写入 IMAP 标记: uid=${message.uid()}, folder=$folderPath, flag=$customFlag"
        )
        val sent = customFlag == READ_RECEIPT_SENT_FLAG
        addReadReceiptFlag(
            message = message,
            folderPath = folderPath,
            customFlag = customFlag,
            addSystemFlag = sent,
            onResult = onResult
        )
    }

    /**
     * Adds the receipt flag with kind 0. A null operation or a failure is retried; attempt starts
     * at 0 and retries while below READ_RECEIPT_FLAG_MAX_RETRIES, so with 2 there are at most
     * three requests before onResult(false).
     */
    private fun addReadReceiptFlag(
        message: IMAPMessage,
        folderPath: String,
        customFlag: String,
        addSystemFlag: Boolean,
        onResult: (Boolean) -> Unit,
        attempt: Int = 0
    ) {
        // Only one receipt flag write is kept; a retry or a new request replaces the previous
        // operation.
        readReceiptFlagOperation?.cancel()
        readReceiptFlagOperation = null
        val systemFlags = if (addSystemFlag) 0x20 else 0
        // Exactly one kind of flag is sent per request: the system bit with no keywords, or one
        // keyword with no system bits.
        val customFlags = if (addSystemFlag) ArrayList<String>() else arrayListOf(customFlag)
        val operation = sessionManager.imapSession.storeFlagsByUIDOperation(
            folderPath,
            IndexSet.indexSetWithIndex(message.uid()),
            0,
            systemFlags,
            customFlags
        )
        if (operation == null) {
            Log.w(
                TAG,
                "${message.uid()}, flag=${if (addSystemFlag) "MessageFlagMDNSent" else customFlag}, attempt=${attempt + 1}, operation=null"
            )
            if (attempt < READ_RECEIPT_FLAG_MAX_RETRIES) {
                addReadReceiptFlag(message, folderPath, customFlag, addSystemFlag, onResult, attempt + 1)
            } else {
                onResult(false)
            }
            return
        }
        readReceiptFlagOperation = operation
        operation.start(object : OperationCallback {
            override fun succeeded() {
                if (readReceiptFlagOperation !== operation) {
                    return
                }
                readReceiptFlagOperation = null
                if (addSystemFlag) {
                    message.setFlags(message.flags() or 0x20)
                    message.setOriginalFlags(message.originalFlags() or 0x20)
                } else {
                    // Adding the declined keyword also removes any local sent keyword; distinct
                    // keeps the list free of duplicates.
                    message.setCustomFlags(
                        (message.customFlags().orEmpty() - READ_RECEIPT_SENT_FLAG + customFlag)
                            .distinct()
                    )
                }
                // The cache gets its handled marker before the caller is told, so a reload right
                // after shows no prompt.
                cacheStore.appendReadReceiptMarker(cacheAccountKey(), folderPath, message.uid())
                onResult(true)
                // Runs after onResult, so the caller is not delayed by it and a failure only logs.
                removeOppositeReadReceiptFlags(message, folderPath, addSystemFlag)
            }

            override fun failed(error: MailException?) {
                if (readReceiptFlagOperation !== operation) return
                readReceiptFlagOperation = null
                if (attempt < READ_RECEIPT_FLAG_MAX_RETRIES) {
                    addReadReceiptFlag(
                        message = message,
                        folderPath = folderPath,
                        customFlag = customFlag,
                        addSystemFlag = addSystemFlag,
                        onResult = onResult,
                        attempt = attempt + 1
                    )
                } else {
                    onResult(false)
                }
            }
        })
    }

    /**
     * Removes the flag of the opposite choice with kind 1. After sending, the custom declined
     * keyword is removed; after declining, the MDN system bit and the custom sent keyword are
     * removed.
     */
    private fun removeOppositeReadReceiptFlags(
        message: IMAPMessage,
        folderPath: String,
        sent: Boolean
    ) {
        val removeSystemFlag = !sent
        val systemFlags = if (removeSystemFlag) 0x20 else 0
        val customFlags = if (sent) {
            listOf(READ_RECEIPT_DECLINED_FLAG)
        } else {
            listOf(READ_RECEIPT_SENT_FLAG)
        }
        val operation = sessionManager.imapSession.storeFlagsByUIDOperation(
            folderPath,
            IndexSet.indexSetWithIndex(message.uid()),
            1,
            systemFlags,
            customFlags
        ) ?: return
        readReceiptOppositeFlagOperation = operation
        operation.start(object : OperationCallback {
            override fun succeeded() {
                if (readReceiptOppositeFlagOperation !== operation) return
                readReceiptOppositeFlagOperation = null
                // Local state is updated only after the server accepts the removal.
                if (removeSystemFlag) {
                    message.setFlags(message.flags() and 0x20.inv())
                    message.setOriginalFlags(message.originalFlags() and 0x20.inv())
                } else {
                    message.setCustomFlags(
                        message.customFlags().orEmpty() - READ_RECEIPT_DECLINED_FLAG
                    )
                }
            }

            override fun failed(error: MailException?) {
                if (readReceiptOppositeFlagOperation !== operation) return
                readReceiptOppositeFlagOperation = null
                Log.w(
                    TAG,
                    "${message.uid()}, error=${error?.message.orEmpty()}"
                )
            }
        })
    }

    /**
     * Handles an incoming read receipt. The original Message-ID is taken from In-Reply-To, then
     * References, then an Original-Message-ID line in the body. The sent folder is searched for
     * it, and a match is passed to the helper callback. Any missing piece ends the check quietly.
     */
    private fun processMdnNotification(message: IMAPMessage, plainTextBody: String) {
        val header = message.header() ?: return
        if (!header.isMdnNotification(plainTextBody)) {
            return
        }
        val receivedMessageId = header.inReplyTo().orEmpty().firstOrNull()
            ?: header.references().orEmpty().firstOrNull()
            ?: "(?im)^Original-Message-ID:\\s*(\\S+)".toRegex()
                .find(plainTextBody)
                ?.groupValues
                ?.getOrNull(1)
            ?: return
        // Brackets are removed because the search matches the bare Message-ID value.
        val cleanReceivedMessageId = normalizeMessageId(receivedMessageId)
        if (cleanReceivedMessageId.isBlank()) {
            return
        }
        // Without a known sent folder there is nothing to match against.
        val sentFolderPath = sessionManager.sentFolderPath ?: return
        // A new receipt check cancels an earlier search.
        mdnSearchOperation?.cancel()
        mdnSearchOperation = sessionManager.imapSession.searchOperation(
            sentFolderPath,
            IMAPSearchExpression.searchHeader("Message-ID", cleanReceivedMessageId)
        )
        val searchOperation = mdnSearchOperation ?: return
        searchOperation.start(object : OperationCallback {
            override fun succeeded() {
                if (mdnSearchOperation !== searchOperation) return
                mdnSearchOperation = null
                // 仅当已发送文件夹中存在对应原始邮件时才提示收到回执
                val uids = searchOperation.uids()
                // A null or empty UID set means the receipt does not refer to a message sent from
                // this account.
                if (uids == null || uids.count() == 0) return
                Log.d(TAG, "已收到已读回执: messageId=$cleanReceivedMessageId, folder=$sentFolderPath")
                MailDetailViewModelProcessMdnNotificationCallback(
                    searchOperation, this@MailDetailViewModel, sentFolderPath, cleanReceivedMessageId
                ).succeeded()
            }

            override fun failed(error: MailException?) {
                if (mdnSearchOperation !== searchOperation) return
                mdnSearchOperation = null
            }
        })
    }

    /**
     * True when the trimmed subject starts with "Displayed:" or "Read:", ignoring case, or when
     * the plain text matches the shared MDN machine-field pattern.
     */
    private fun MessageHeader.isMdnNotification(plainTextBody: String): Boolean {
        val subject = subject().orEmpty().trim()
        val knownSubject = subject.startsWith("Displayed:", ignoreCase = true) ||
            subject.startsWith("Read:", ignoreCase = true)
        return knownSubject ||
            (extraHeaderValueForName("Auto-Submitted")?.contains("auto-replied", ignoreCase = true) == true &&
                knownSubject) ||
            MailListViewModel.MDN_MACHINE_FIELD_PATTERN.containsMatchIn(plainTextBody)
    }

    /**
     * Cuts HTML at the first MDN machine field. If only whitespace separates the field from the
     * tag just before it, the cut starts at that tag. For example "Hello<p> " followed by a field
     * at index 9: '<' at 5, '>' at 7, separator " ", so the result is "Hello". Content without a
     * match is returned unchanged.
     */
    private fun sanitizeMdnContent(content: String): String {
        val machineField = MailListViewModel.MDN_MACHINE_FIELD_PATTERN.find(content) ?: return content
        val fieldStart = machineField.range.first
        val candidateTagStart = content.lastIndexOf('<', fieldStart)
        val candidateTagEnd = candidateTagStart.takeIf { it >= 0 }
            ?.let { content.indexOf('>', it) }
            ?: -1
        // If no tag closes before the field, the cut is made at the field itself.
        val cutStart = if (candidateTagEnd >= 0 && candidateTagEnd < fieldStart) {
            val separator = content.substring(candidateTagEnd + 1, fieldStart)
            if (separator.isBlank()) candidateTagStart else fieldStart
        } else {
            fieldStart
        }
        return content.substring(0, cutStart).trimEnd()
    }

    /**
     * Plain-text form of the same cut, used for the preview; no tag handling is needed.
     */
    private fun sanitizeMdnText(content: String): String {
        val machineField = MailListViewModel.MDN_MACHINE_FIELD_PATTERN.find(content) ?: return content
        return content.substring(0, machineField.range.first).trimEnd()
    }

    /**
     * Strips whitespace and angle brackets without adding them back, for example "<id123>" gives
     * "id123".
     */
    private fun normalizeMessageId(value: String): String {
        return value.trim()
            .removePrefix("")
            .trim()
            .trim(*charArrayOf('<', '>'))
            .trim()
    }

    /**
     * Null gives an empty string; '&' is replaced first so the entities added afterwards are not
     * escaped twice.
     */
    private fun escapeHtml(text: String?): String {
        return text.orEmpty().replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
    }

    private companion object {
        private const val TAG = "MailDetailViewModel"
        /**
         * The backslash keeps the dollar sign literal instead of starting a string template.
         */
        private const val READ_RECEIPT_SENT_FLAG = "\$MDNSent"
        private const val READ_RECEIPT_DECLINED_FLAG = "\$MDNDeclined"
        private const val READ_RECEIPT_RECEIVED_FLAG = "\$MDNReceived"
        /**
         * The markers are the same strings as the flags, so removeReadReceiptMarkers and
         * storeReadReceiptFlag work with the IMAP keywords themselves.
         */
        private const val READ_RECEIPT_SENT_MARKER = READ_RECEIPT_SENT_FLAG
        private const val READ_RECEIPT_DECLINED_MARKER = READ_RECEIPT_DECLINED_FLAG
        /**
         * Number of retries after the first request, so a flag write makes at most three requests.
         */
        private const val READ_RECEIPT_FLAG_MAX_RETRIES = 2
    }
}
