/*
 * Prepares the compose screen's state for replying to or forwarding the currently selected IMAP
 * message. load first cancels any body fetch and attachment job still running. It then fills in
 * recipients, subject and quote header at once. The quoted body comes from the local cache
 * (replies only) or from an IMAP parsed-content fetch with a 15-second main-thread timeout.
 * fetchOperation marks the current fetch: callbacks and the timeout act only while it still holds
 * their own operation, so late results after a reload or cancel are ignored. Every path ends in
 * publishQuote, which clears the loading flag and drops the reply context on error.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.zalvafen.Address
import com.zalvafen.Attachment
import com.zalvafen.IMAPFetchParsedContentOperation
import com.zalvafen.IMAPMessage
import com.zalvafen.MailException
import com.zalvafen.MessageHeader
import com.zalvafen.OperationCallback
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.common.MyApplication
import com.zalvafen.androidexample.data.auth.WMailBearerInterceptor
import com.zalvafen.androidexample.data.business.BusinessComponent
import com.zalvafen.androidexample.data.file.FileComponent
import com.zalvafen.androidexample.data.local.MailCacheStore
import com.zalvafen.androidexample.data.mailcore.MailAttachmentMetadata
import com.zalvafen.androidexample.data.mailcore.MailBodyRenderer
import com.zalvafen.androidexample.data.mailcore.MailSessionManager
import com.zalvafen.androidexample.data.network.NetworkClientFactory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * 回复和转发邮件 ViewModel 类
 * 负责为写信页准备收件人、主题和引用正文
 */
class MailReplyForwardViewModel : BaseViewModel() {
    // 当前 IMAP 会话和账号缓存只在 ViewModel 初始化时取一次
    private val sessionManager = MailSessionManager.getInstance()
    /**
     * Cache entries are looked up later by normalized account email, folder path and UID to skip
     * the IMAP fetch for replies.
     */
    private val cacheStore = MailCacheStore.getInstance(MyApplication.getInstance())
    /**
     * Starts from a default state so value is never null before load runs, which onErrorHandled
     * and publishQuote rely on.
     */
    private val mutableUiState = MutableLiveData(MailReplyForwardUiState())
    // 回复转发只读取当前已选中的邮件
    private var sourceMessage: IMAPMessage? = null
    // 同一时间只保留一个正文加载操作，重新进入页面时取消上一次请求
    private var fetchOperation: IMAPFetchParsedContentOperation? = null
    /**
     * Bound to the main looper, so the timeout runnable runs on the main thread, the same thread
     * that reads and writes fetchOperation in load.
     */
    private val timeoutHandler = Handler(Looper.getMainLooper())
    /**
     * Kept so clearFetchTimeout can remove exactly the pending runnable; null means no timeout is
     * scheduled.
     */
    private var fetchTimeoutRunnable: Runnable? = null
    /**
     * Remote attachments are downloaded through this client, which adds the bearer interceptor
     * built from the business session store.
     */
    private val downloadClient = NetworkClientFactory.createDownloadOkHttpClient(
        listOf(WMailBearerInterceptor(BusinessComponent.sessionStore)),
    )
    /**
     * Holds the forward attachment download so a new load or onCleared can cancel it before it
     * publishes stale attachments.
     */
    private var forwardAttachmentJob: Job? = null

    // 当前写信页需要展示的引用内容和收件人预填数据
    val uiState: LiveData<MailReplyForwardUiState> = mutableUiState

    /**
     * 加载回复/转发模式并准备引用正文
     * 转发时不预填收件人，并会继续收集原邮件的附件。
     */
    fun load(mode: MailReplyForwardMode, requestedUid: Long) {
        // Resets the previous fetch and its timeout first, so callbacks from an earlier load see a
        // different fetchOperation and return without publishing.
        cancelFetchOperation()
        forwardAttachmentJob?.cancel()
        forwardAttachmentJob = null
        // A requestedUid of zero or less accepts whatever message is selected; a positive UID must
        // match, otherwise the source is null and load ends with the no-selection error.
        val selectedMessage = sessionManager.selectedMessage
            ?.takeIf { requestedUid <= 0 || it.uid() == requestedUid }
        sourceMessage = selectedMessage

        val sourceHeader = sourceMessage?.header()
        val originalSender = sourceHeader?.from()?.mailbox().orEmpty()
        val originalRecipients = sourceHeader?.to() ?: emptyList()
        val originalCcRecipients = sourceHeader?.cc() ?: emptyList()
        // Computed before the body is fetched, so the recipient fields appear at once, even if the
        // body later fails to load.
        val recipientPrefill = createRecipientPrefill(
            mode,
            originalSender,
            originalRecipients,
            originalCcRecipients,
        )
        val quoteHeaderText = if (mode == MailReplyForwardMode.FORWARD) {
            createForwardHeaderText(sourceHeader)
        } else {
            createQuoteHeader(sourceHeader)
        }
        // isLoading is true only when there is a source message to fetch; the context is built
        // only for a source message, so a missing selection leaves it null.
        mutableUiState.value = MailReplyForwardUiState(
            senderAddress = sessionManager.activeProvider.emailAddress.orEmpty(),
            requiredRecipient = recipientPrefill.requiredRecipient,
            recipient = recipientPrefill.recipient,
            cc = recipientPrefill.cc,
            subject = createSubject(mode, sourceHeader?.subject()),
            quoteHeader = quoteHeaderText,
            isLoading = sourceMessage != null,
            context = sourceMessage?.let {
                MailReplyForwardContext(
                    mode = mode,
                    sourceMessageId = sourceHeader?.messageID().orEmpty(),
                    sourceReferences = sourceHeader?.references() ?: emptyList(),
                    quoteHeader = quoteHeaderText,
                )
            },
        )
        val source = sourceMessage
        if (source == null) {
            // Clears the loading state and shows the no-selection message; with an error message
            // set, publishQuote also sets the context to null.
            publishQuote(
                html = "",
                plainText = "",
                errorMessage = LanguageManager.text("mail.detail.no_selection"),
            )
            return
        }
        // Falls back to the inbox path when no folder path was recorded for the selected message.
        val sourceFolderPath = sessionManager.selectedMessageFolderPath
            ?: sessionManager.inboxFolderPath
        // Prefers the requested UID and uses the message's own UID only when the request was zero
        // or negative.
        val messageUid = requestedUid.takeIf { it > 0 } ?: source.uid()
        // Forwarding never uses the cache, because attachments need the parsed MIME structure;
        // replies return early when a cached full body is published.
        if (mode != MailReplyForwardMode.FORWARD && publishCachedQuote(sourceFolderPath, messageUid)) {
            return
        }

        // A null operation means the session could not build a fetch for this folder and UID; that
        // is reported as an unavailable message.
        val parsedOperation = sessionManager.imapSession
            .fetchParsedMessageByUIDOperation(sourceFolderPath, messageUid)
            ?: run {
                publishQuote(
                    html = "",
                    plainText = "",
                    errorMessage = LanguageManager.text("mail.compose.draft.message_unavailable"),
                )
                return
            }
        fetchOperation = parsedOperation
        // The timeout is scheduled before start, so a callback that arrives immediately can still
        // clear it.
        scheduleFetchTimeout(parsedOperation)
        parsedOperation.start(object : OperationCallback {
            override fun succeeded() {
                // Identity check drops results from an operation that was cancelled, timed out or
                // replaced by a newer load.
                if (fetchOperation !== parsedOperation) {
                    return
                }
                clearFetchTimeout()
                fetchOperation = null
                // The timer and fetchOperation are cleared before rendering, so the timeout cannot
                // fire while the quote is built.
                loadQuotedContent(parsedOperation, mode, sourceFolderPath, messageUid)
            }

            override fun failed(exception: MailException?) {
                if (fetchOperation !== parsedOperation) {
                    return
                }
                clearFetchTimeout()
                fetchOperation = null
                publishQuote(
                    html = "",
                    plainText = "",
                    errorMessage = exception?.message
                        ?: LanguageManager.text("mail.compose.draft.message_unavailable"),
                )
            }
        })
    }

    /**
     * 回复引用优先复用本地缓存中的完整正文。
     * 缓存命中时写信页不需要再次走 IMAP 拉取。
     */
    private fun publishCachedQuote(folderPath: String, messageUid: Long): Boolean {
        val accountEmail = sessionManager.currentAccountEmail.trim().lowercase()
        val cachedMail = cacheStore.find(accountEmail, folderPath, messageUid)
            ?.takeIf { it.isFullDetail && (it.htmlBody.isNotBlank() || it.plainTextBody.isNotBlank()) }
            ?: return false
        publishQuote(
            html = MailBodyRenderer.removeRemoteAttachmentHtml(cachedMail.htmlBody),
            plainText = MailBodyRenderer.sanitizePlainTextBody(cachedMail.plainTextBody, cachedMail.htmlBody),
        )
        return true
    }

    /**
     * 错误提示只用于通知 View 展示，处理完成后要清掉。
     */
    fun onErrorHandled() {
        // Copies the current state with only errorMessage cleared, so the View does not show the
        // same error again after a configuration change.
        mutableUiState.value = mutableUiState.value?.copy(
            errorMessage = null,
        )
    }

    /**
     * ViewModel 销毁时取消尚未完成的附件任务和正文加载。
     */
    override fun onCleared() {
        forwardAttachmentJob?.cancel()
        // Cancels the IMAP fetch and removes the pending timeout, so neither can publish after the
        // ViewModel is gone.
        cancelFetchOperation()
        super.onCleared()
    }

    /**
     * 取消当前正文加载和超时计时。
     * 重复进入回复/转发页或关闭页面时都会走这里。
     */
    private fun cancelFetchOperation() {
        clearFetchTimeout()
        val operation = fetchOperation
        // fetchOperation is cleared before cancel, so any callback triggered by cancel fails the
        // identity check and publishes nothing.
        fetchOperation = null
        operation?.cancel()
    }

    /**
     * 给当前正文加载设置超时。
     * zalvafen 的解析回调可能很久不回来，超时后页面要结束等待状态。
     */
    private fun scheduleFetchTimeout(operation: IMAPFetchParsedContentOperation) {
        val timeout = Runnable {
            // A timeout left over from an earlier operation does nothing once fetchOperation
            // points elsewhere or is null.
            if (fetchOperation !== operation) {
                return@Runnable
            }
            fetchOperation = null
            fetchTimeoutRunnable = null
            // The operation is cancelled after fetchOperation is set to null, so its failure
            // callback is ignored and the only error shown is the unavailable-message text below.
            operation.cancel()
            publishQuote(
                html = "",
                plainText = "",
                errorMessage = LanguageManager.text("mail.compose.draft.message_unavailable"),
            )
        }
        fetchTimeoutRunnable = timeout
        // Fires FETCH_TIMEOUT_MILLIS (15 seconds) after scheduling unless clearFetchTimeout
        // removes it first.
        timeoutHandler.postDelayed(timeout, FETCH_TIMEOUT_MILLIS)
    }

    /**
     * 清理当前正文加载的超时任务。
     * 它只维护定时器状态，不改动正文和附件数据。
     */
    private fun clearFetchTimeout() {
        // Safe to call when nothing is scheduled, because the let block is skipped for a null
        // runnable.
        fetchTimeoutRunnable?.let(timeoutHandler::removeCallbacks)
        fetchTimeoutRunnable = null
    }

    /**
     * 原始邮件正文解析成功后生成引用 HTML 和纯文本。
     * 转发模式会继续收集附件；回复模式直接展示正文。
     */
    private fun loadQuotedContent(
        operation: IMAPFetchParsedContentOperation,
        mode: MailReplyForwardMode,
        sourceFolderPath: String,
        messageUid: Long,
    ) {
        val parser = operation.parser()
        // Inline resources in the HTML are replaced through the parser, using the same parser as
        // the plain-text rendering on the next line.
        var sourceHtml = MailBodyRenderer.renderHtmlBody(parser)
            .let { html -> MailBodyRenderer.replaceInlineResources(parser, html) }
        val fetchedPlainText = MailBodyRenderer.renderPlainTextBody(parser)
        // 没有 HTML 正文时用纯文本生成一段预格式化 HTML
        if (sourceHtml.isNullOrBlank() && parser != null) {
            // The text is escaped before wrapping, e.g. "a<b" becomes "<pre>a&lt;b</pre>".
            sourceHtml = "<pre>${escapeHtml(fetchedPlainText)}</pre>"
        }
        // Reply and reply-all publish at once with remote attachment markup stripped; only forward
        // continues to collect attachments.
        if (mode != MailReplyForwardMode.FORWARD) {
            publishQuote(
                html = MailBodyRenderer.removeRemoteAttachmentHtml(sourceHtml),
                plainText = fetchedPlainText,
            )
            return
        }

        // Metadata comes from three sources: parsed MIME parts, remote attachment entries in the
        // header (the parser's header, else the source message's), and remote links in the HTML
        // body.
        val parsedAttachments = MailBodyRenderer.extractAttachmentMetadata(parser?.mainPart())
        val headerRemoteAttachments = MailBodyRenderer
            .extractRemoteAttachmentMetadata(parser?.header() ?: sourceMessage?.header())
        val bodyRemoteAttachments = MailBodyRenderer.extractRemoteAttachmentMetadata(sourceHtml)
        // Deduplicates by remote URL, or by "partId:fileName" when there is none; the first entry
        // wins, so a parsed part beats a duplicate found later in the header or body.
        val attachmentMetadata = (
            parsedAttachments + headerRemoteAttachments + bodyRemoteAttachments
            ).distinctBy { metadata ->
            metadata.remoteUrl ?: "${metadata.partId}:${metadata.fileName}"
        }
        // Attachments download one after another on the IO dispatcher; failed ones return null and
        // are dropped by mapNotNull, so the forward still publishes with the rest.
        forwardAttachmentJob = viewModelScope.launch(Dispatchers.IO) {
            val forwardAttachments = attachmentMetadata.mapNotNull { metadata ->
                loadForwardAttachment(metadata, sourceFolderPath, messageUid)
            }
            withContext(Dispatchers.Main) {
                publishQuote(
                    html = MailBodyRenderer.removeRemoteAttachmentHtml(sourceHtml),
                    plainText = fetchedPlainText,
                    originalAttachments = forwardAttachments,
                )
            }
        }
    }

    /**
     * 把正文和转发附件写入页面状态。
     * 回复/转发统一描述状态更新，不绑定 Fragment 或 View。
     */
    private fun publishQuote(
        html: String?,
        plainText: String?,
        errorMessage: String? = null,
        originalAttachments: List<MailSendAttachment>? = null,
    ) {
        // Reads the latest state so the recipients, subject and header set by load are kept in the
        // copy below.
        val current = mutableUiState.value ?: MailReplyForwardUiState()
        val existingContext = current.context
        // Forward keeps the attachments passed in, or the ones already in the context when the
        // call passes null; reply modes always carry an empty list.
        val contextAttachments = if (existingContext?.mode == MailReplyForwardMode.FORWARD) {
            originalAttachments ?: existingContext.originalAttachments
        } else {
            emptyList()
        }
        // postValue allows calls from any thread, such as a fetch callback; the update reaches
        // observers on the main thread.
        mutableUiState.postValue(
            current.copy(
                quotedHtml = html.orEmpty(),
                quotedText = plainText.orEmpty(),
                isLoading = false,
                errorMessage = errorMessage,
                context = if (errorMessage == null && existingContext != null) {
                    // On success the context receives the same quoted HTML and text as the screen,
                    // so sending uses exactly what is shown.
                    existingContext.copy(
                        quotedHtml = html.orEmpty(),
                        quotedText = plainText.orEmpty(),
                        originalAttachments = contextAttachments,
                    )
                } else {
                    // Any error drops the context, so the screen no longer holds a reply or
                    // forward target after a failed load.
                    null
                },
            ),
        )
    }

    /**
     * 转发时生成原邮件信息块。
     * 依次包含标题、发件人、日期、收件人和主题。
     */
    private fun createForwardHeaderText(sourceHeader: MessageHeader?): String {
        // Forwarding without a source message leaves the quote header empty.
        if (sourceHeader == null) {
            return ""
        }
        val title = LanguageManager.text("mail.compose.forward_info_title")
        val from = Address.RFC822StringForAddresses(listOfNotNull(sourceHeader.from()))
        // Uses the header date and falls back to the received date; formatForwardDate returns an
        // empty string when both are null.
        val date = formatForwardDate(sourceHeader.date() ?: sourceHeader.receivedDate())
        val to = Address.RFC822StringForAddresses(sourceHeader.to() ?: emptyList())
        val subject = sourceHeader.subject().orEmpty()
            .ifBlank { LanguageManager.text("mail.detail.subject_fallback") }
        // Produces a dashed title line, one line each for from, date, to and subject, and a
        // trailing blank line that separates the block from the quoted body.
        return buildString {
            append("---------- $title ----------").append('\n')
            append(forwardInfoText("mail.compose.forward_info_from", from)).append('\n')
            append(forwardInfoText("mail.compose.forward_info_date", date)).append('\n')
            append(forwardInfoText("mail.compose.forward_info_to", to)).append('\n')
            append(forwardInfoText("mail.compose.forward_info_subject", subject)).append('\n')
            append('\n')
        }
    }

    /**
     * 从语言资源中取出转发信息块的某一项，并填入邮件原文字段。
     */
    private fun forwardInfoText(key: String, value: String): String {
        return LanguageManager.text(key).replace("{value}", value)
    }

    /**
     * 转发邮件时的日期按语言资源中的格式输出，格式不可用时退回固定格式。
     */
    private fun formatForwardDate(date: Date?): String {
        if (date == null) {
            return ""
        }
        val dateFormatKey = "mail.compose.forward_info_date_format"
        val fallbackDateFormatKey = "mail.detail.read_receipt.date_format"
        // A result equal to the key itself is treated as missing, and the read-receipt date format
        // is used instead.
        val pattern = LanguageManager.text(dateFormatKey).takeIf { it != dateFormatKey }
            ?: LanguageManager.text(fallbackDateFormatKey)
        // An invalid pattern makes SimpleDateFormat throw; the fixed "yyyy-MM-dd HH:mm" pattern
        // with Locale.ROOT is used then.
        return runCatching {
            SimpleDateFormat(pattern, forwardDateLocale()).format(date)
        }.getOrElse { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(date) }
    }

    /**
     * 转发信息块使用的时间格式跟随当前语言切换。
     */
    private fun forwardDateLocale(): Locale {
        // Only the two Chinese language codes get their own locale; every other code formats month
        // and day names in English.
        return when (LanguageManager.currentLanguageCode()) {
            "zh-Hans" -> Locale.SIMPLIFIED_CHINESE
            "zh-Hant" -> Locale.TRADITIONAL_CHINESE
            else -> Locale.ENGLISH
        }
    }

    /**
     * 转发时读取原邮件附件原文，并保留发送接口需要的文件名和 MIME 类型。
     * 带远程地址的附件走下载接口，普通 MIME 附件仍走 IMAP partID 读取。
     */
    private suspend fun loadForwardAttachment(
        metadata: MailAttachmentMetadata,
        sourceFolderPath: String,
        messageUid: Long,
    ): MailSendAttachment? {
        // A blank or null remote URL means an ordinary MIME part, read over IMAP by part ID and
        // encoding.
        val attachmentData = if (metadata.remoteUrl.isNullOrBlank()) {
            val operation = sessionManager.imapSession.fetchMessageAttachmentByUIDOperation(
                sourceFolderPath,
                messageUid,
                metadata.partId,
                metadata.encoding,
            ) ?: return null
            // Wraps the callback-based fetch; a null operation result counts the same as a failure
            // and leads to the null return below.
            suspendCancellableCoroutine<ByteArray?> { continuation ->
                operation.start(object : OperationCallback {
                    override fun succeeded() {
                        // isActive stops a resume after the coroutine was cancelled, so a late
                        // callback cannot resume it twice.
                        if (continuation.isActive) {
                            continuation.resume(operation.data())
                        }
                    }

                    override fun failed(exception: MailException?) {
                        if (continuation.isActive) {
                            continuation.resume(null)
                        }
                    }
                })
                // Cancelling the forward job, e.g. from a new load or onCleared, also stops the
                // IMAP attachment fetch.
                continuation.invokeOnCancellation {
                    operation.cancel()
                }
            }
        } else {
            // Network exceptions and non-success responses both become null, so one failed
            // download does not stop the other attachments.
            runCatching {
                downloadClient.newCall(
                    Request.Builder()
                        .url(FileComponent.downloadUrl(metadata.remoteUrl))
                        .get()
                        .build(),
                ).execute().use { response ->
                    if (!response.isSuccessful) {
                        null
                    } else {
                        response.body?.bytes()
                    }
                }
            }.getOrNull()
        }
        // Empty data is treated the same as a failed read: logged by file name and skipped.
        if (attachmentData == null || attachmentData.isEmpty()) {
            Log.w(TAG, "转发附件读取失败: ${metadata.fileName}")
            return null
        }
        // MIME type order: the metadata type, then a guess from the file name, then
        // "application/octet-stream".
        val mimeType = metadata.mimeType.takeIf { !it.isNullOrBlank() }
            ?: Attachment.mimeTypeForFilename(metadata.fileName)
            ?: "application/octet-stream"
        return MailSendAttachment(
            fileName = metadata.fileName,
            mimeType = mimeType,
            data = attachmentData,
        )
    }

    /**
     * 回复和转发统一带上 Re/Fwd 前缀。
     * 已经包含同一前缀的主题不重复添加。
     */
    private fun createSubject(mode: MailReplyForwardMode, originalSubject: String?): String {
        // The prefix includes a colon, so for a reply whose language text is "Re" the prefix is
        // "Re:".
        val prefix = LanguageManager.text(
            if (mode == MailReplyForwardMode.REPLY || mode == MailReplyForwardMode.REPLY_ALL) {
                "mail.compose.reply_title"
            } else {
                "mail.compose.forward_title"
            },
        ) + ":"
        val subject = originalSubject.orEmpty().trim()
        // Matching ignores case, e.g. "re: Hi" with prefix "Re:" stays "re: Hi", while "Hi"
        // becomes "Re: Hi" and an empty subject becomes "Re: ".
        return if (subject.startsWith(prefix, ignoreCase = true)) {
            subject
        } else {
            "$prefix $subject"
        }
    }

    /**
     * Builds the one-line quote header for reply modes from the sender and date; it returns an
     * empty string whenever either one is missing.
     */
    private fun createQuoteHeader(sourceHeader: MessageHeader?): String {
        if (sourceHeader == null) {
            return ""
        }
        val sender = sourceHeader.from() ?: return ""
        val senderEmail = sender.mailbox().orEmpty().trim()
        val senderName = sender.displayName().orEmpty().trim()
        // Name and email give "Name <email>"; a name alone is used as is; otherwise the email
        // alone, which may also be blank.
        val senderText = when {
            senderName.isNotBlank() && senderEmail.isNotBlank() -> "$senderName <$senderEmail>"
            senderName.isNotBlank() -> senderName
            else -> senderEmail
        }
        val date = sourceHeader.date() ?: sourceHeader.receivedDate()
        val dateText = date?.let {
            // Uses the device default locale and includes seconds, unlike the forward date, which
            // follows the app language.
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(it)
        }.orEmpty()
        if (senderText.isBlank() || dateText.isBlank()) {
            return ""
        }
        // The language template is filled by replacing {date} and {from}, e.g. "On {date}, {from}
        // wrote:".
        return LanguageManager.text("mail.compose.quote_header")
            .replace("{date}", dateText)
            .replace("{from}", senderText)
    }

    /**
     * 按回复和全部回复的业务规则为写信页生成收件人预填。
     * 转发不预填收件人，全部回复需要排除当前账号、原始发件人和重复联系人。
     */
    private fun createRecipientPrefill(
        mode: MailReplyForwardMode,
        originalSender: String,
        originalRecipients: List<Address>,
        originalCcRecipients: List<Address>,
    ): MailReplyRecipientPrefill {
        // Forward returns an empty prefill, so the user enters every recipient.
        if (mode == MailReplyForwardMode.FORWARD) {
            return MailReplyRecipientPrefill()
        }

        val trimmedSender = originalSender.trim()
        if (mode == MailReplyForwardMode.REPLY) {
            // Plain reply passes the trimmed sender as the only argument; To and Cc of the
            // original are not used.
            return MailReplyRecipientPrefill(trimmedSender)
        }

        val accountEmail = sessionManager.activeProvider.emailAddress
        // The set holds both the sender and the current account, so reply-all never lists either
        // in To or Cc.
        val excludedMailboxes = setOf(
            normalizeMailbox(trimmedSender),
            normalizeMailbox(accountEmail.orEmpty()),
        )
        val recipientAddresses = filterRecipients(originalRecipients, excludedMailboxes)
        val recipientMailboxes = recipientAddresses.map { normalizeMailbox(it.mailbox().orEmpty()) }
        // Cc also excludes everyone already kept in To; e.g. sender a@x, account me@x, To [me@x,
        // B@x, b@X], Cc [b@x, c@x] gives To "B@x" and Cc "c@x".
        val ccAddresses = filterRecipients(
            originalCcRecipients,
            excludedMailboxes + recipientMailboxes,
        )
        return MailReplyRecipientPrefill(
            requiredRecipient = trimmedSender,
            recipient = Address.RFC822StringForAddresses(recipientAddresses),
            cc = Address.RFC822StringForAddresses(ccAddresses),
        )
    }

    /**
     * 全部回复只携带还需要显式通知的联系人。
     * 按邮箱地址去重并忽略大小写，避免把已经在发件人字段出现的地址再加入收件人。
     */
    private fun filterRecipients(
        addresses: List<Address>,
        excludedMailboxes: Set<String>,
    ): List<Address> {
        // Addresses with a blank mailbox are dropped; among duplicates, the first in original
        // order is kept with its original spelling.
        return addresses
            .filter { address ->
                val mailbox = normalizeMailbox(address.mailbox().orEmpty())
                mailbox.isNotEmpty() && mailbox !in excludedMailboxes
            }
            .distinctBy { normalizeMailbox(it.mailbox().orEmpty()) }
    }

    /**
     * 邮箱比较只使用行首尾和大小写，不改地址本身。
     * MIME 地址解析后仍保留原始邮箱文本，避免影响真实发送。
     */
    private fun normalizeMailbox(value: String): String {
        // Used only as a comparison key; the addresses passed on for sending keep their original
        // text.
        return value.trim().lowercase()
    }

    // 纯文本放入 HTML 前转义特殊字符
    private fun escapeHtml(value: String): String {
        // The ampersand is replaced first, so the entities added later in the chain are not
        // escaped twice.
        return value
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
    }

    /**
     * Holds the log tag and the 15-second body fetch timeout used by scheduleFetchTimeout.
     */
    private companion object {
        const val TAG = "MailReplyForward"

        const val FETCH_TIMEOUT_MILLIS = 15_000L
    }
}
