/*
 * Drives the mail compose screen: it loads signatures, reopens a draft or a failed send for
 * editing, and turns the user's input into one of three outputs. These are SMTP requests handed to
 * MailSendStatusManager, a scheduled-mail API request, or draft MIME data passed to saveDraftData.
 * Every outcome reaches the UI through publish, which builds a whole new MailSendUiState; one-shot
 * fields such as errors and success markers are dropped unless passed again. The flags isSending,
 * isPreparingAttachments and isCheckingMailConfig gate the entry points, and each async path
 * clears the flags it set on both success and failure. Attachments are uploaded remotely first and
 * then referenced by links and an extra header, not embedded as MIME parts. The originalDraft
 * fields remember a loaded message so that an unchanged one can be resent byte for byte.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import android.text.Html
import android.util.Base64
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.zalvafen.Address
import com.zalvafen.Attachment
import com.zalvafen.IMAPFetchParsedContentOperation
import com.zalvafen.MailException
import com.zalvafen.MessageBuilder
import com.zalvafen.MessageFlag
import com.zalvafen.MessageHeader
import com.zalvafen.MessageParser
import com.zalvafen.OperationCallback
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.data.business.BusinessComponent
import com.zalvafen.androidexample.data.business.accountsettings.TenantMailConfigModel
import com.zalvafen.androidexample.data.business.accountsettings.TenantSignatureItemModel
import com.zalvafen.androidexample.data.business.scheduledmail.ScheduledMailAttachment
import com.zalvafen.androidexample.data.business.scheduledmail.ScheduledMailRequest
import com.zalvafen.androidexample.data.file.FileComponent
import com.zalvafen.androidexample.data.file.RemoteFileUploader
import com.zalvafen.androidexample.data.mailcore.AttachmentHtmlGenerator
import com.zalvafen.androidexample.data.mailcore.FailedMailManager
import com.zalvafen.androidexample.data.mailcore.MailBodyRenderer
import com.zalvafen.androidexample.data.mailcore.MailSendStatusManager
import com.zalvafen.androidexample.data.mailcore.MailSessionManager
import com.zalvafen.androidexample.data.network.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Several fields are internal rather than private, so other code in the module can read and set
 * them; any such code has to respect the same gating flags and draft-tracking rules used here.
 */
class MailSendViewModel : BaseViewModel() {
    /**
     * Written only through postValue in publish, so a new value reaches observers later on the
     * main thread, and reading value right after a publish call can still return the previous
     * state.
     */
    internal val mutableUiState = MutableLiveData(MailSendUiState())
    private val sessionManager = MailSessionManager.getInstance()
    private val remoteFileUploader = RemoteFileUploader()
    /**
     * The IMAP fetch currently loading a draft. The callbacks compare the operation they belong to
     * against this field by identity, so results from a replaced or cancelled fetch are ignored.
     */
    private var editFetchOperation: IMAPFetchParsedContentOperation? = null
    /**
     * Raw MIME bytes of the loaded draft or failed mail. Together with originalDraftInput and
     * originalDraftRecipients, this lets sendWithMailConfig resend the message unchanged. All
     * three are cleared after a successful send.
     */
    internal var originalDraftData: ByteArray? = null
    internal var originalDraftInput: MailSendEditInput? = null
    private var originalDraftRecipients: List<Address> = emptyList()
    /**
     * Uid of the draft in the Drafts folder that this compose session is tied to. It is set from
     * editMessageUid and cleared when a failed mail is loaded instead.
     */
    internal var savedDraftUid: Long? = null
    /**
     * Hash from autoSaveKey for the last input that was auto-saved. An auto-save whose key equals
     * it is skipped.
     */
    internal var lastAutoSavedInputKey: Int? = null
    /**
     * When non-null, every send goes through sendScheduled, even without a scheduled time, and
     * this value is passed on as the request's taskNo.
     */
    internal var scheduledTaskNo: String? = null
    /**
     * Fallback scheduled time for a loaded draft whose header carries no parsable scheduled date.
     */
    internal var scheduledDraftAtMillis: Long? = null
    internal var isSending = false
    internal var isPreparingAttachments = false
    internal var isCheckingMailConfig = false

    val uiState: LiveData<MailSendUiState> = mutableUiState

    /**
     * Reentry is blocked by reading the published isLoadingSignatures flag. On failure the
     * previous signature list is kept and only signatureLoadError is set. publish is called from
     * the IO thread, which postValue allows.
     */
    fun loadSignatures() {
        if (mutableUiState.value?.isLoadingSignatures == true) return
        publish(isLoadingSignatures = true, signatureLoadError = false)
        viewModelScope.launch(Dispatchers.IO) {
            when (val result = BusinessComponent.accountSettingsRepository.getSignatures()) {
                is ApiResult.Success -> publish(
                    signatures = result.data,
                    isLoadingSignatures = false,
                    signatureLoadError = false
                )

                is ApiResult.Failure -> publish(
                    isLoadingSignatures = false,
                    signatureLoadError = true
                )
            }
        }
    }

    /**
     * With both ids null, this is a fresh compose and every draft-tracking field is reset. When
     * editing, scheduledTaskNo and scheduledDraftAtMillis are kept, so values set on the view
     * model beforehand survive. A failed mail id wins over a draft uid when both are given.
     */
    fun initializeCompose(editMessageUid: Long? = null, failedMailId: String? = null) {
        if (editMessageUid == null && failedMailId == null) {
            originalDraftData = null
            originalDraftInput = null
            originalDraftRecipients = emptyList()
            scheduledTaskNo = null
            scheduledDraftAtMillis = null
            savedDraftUid = null
            lastAutoSavedInputKey = null
        } else {
            savedDraftUid = editMessageUid
            lastAutoSavedInputKey = null
        }
        val provider = sessionManager.activeProvider
        publish(
            providerName = LanguageManager.text(provider.displayNameKey),
            senderAddress = provider.emailAddress.orEmpty(),
            editMessageUid = editMessageUid,
            failedMailId = failedMailId
        )
        if (failedMailId != null) {
            loadFailedMailForEditing(failedMailId)
        } else if (editMessageUid != null) {
            loadDraftForEditing(editMessageUid)
        }
    }

    /**
     * Runs synchronously. savedDraftUid is cleared, so the failed mail is not tied to any stored
     * draft, while its stored MIME becomes the resend candidate.
     */
    private fun loadFailedMailForEditing(failedMailId: String) {
        originalDraftData = null
        originalDraftInput = null
        originalDraftRecipients = emptyList()
        savedDraftUid = null
        lastAutoSavedInputKey = null
        val failedMail = FailedMailManager.find(failedMailId)
        if (failedMail == null) {
            publish(isSending = false, errorMessage = LanguageManager.text("mail.failed.message_unavailable"))
            return
        }
        // A MIME parse failure leaves parser null. The body then falls back to the stored preview
        // whenever the rendered plain text is null or blank.
        val parser = runCatching { MessageParser.messageParserWithData(failedMail.mime) }.getOrNull()
        val header = parser?.header()
        val input = MailSendEditInput(
            to = failedMail.toRecipients,
            cc = failedMail.ccRecipients,
            bcc = failedMail.bccRecipients,
            subject = failedMail.subject,
            body = MailBodyRenderer.renderPlainTextBody(parser).takeIf { !it.isNullOrBlank() }
                ?: failedMail.preview
        )
        originalDraftData = failedMail.mime.copyOf()
        originalDraftInput = input
        // Stored recipient strings that addressWithMailbox rejects are dropped. If none remain,
        // the parsed header's To, Cc and Bcc are used instead. Unlike the draft path, these are
        // neither validity-filtered nor deduplicated.
        originalDraftRecipients = failedMail.recipients.mapNotNull { recipient ->
            runCatching { Address.addressWithMailbox(recipient) }.getOrNull()
        }
        if (originalDraftRecipients.isEmpty()) {
            originalDraftRecipients = (header?.to().orEmpty() + header?.cc().orEmpty() + header?.bcc().orEmpty())
        }
        // The sender shown is the failed mail's own from address reduced to a bare mailbox by
        // mailboxAddress, not the active provider's address.
        publish(
            isSending = false,
            providerName = LanguageManager.text(sessionManager.activeProvider.displayNameKey),
            senderAddress = mailboxAddress(failedMail.fromAddress),
            editInput = input,
            failedMailId = failedMailId
        )
    }

    /**
     * Loads asynchronously. The cached selected message is used only if its uid matches, and then
     * only as a header fallback. The folder is the selected message's folder, or else the drafts
     * folder.
     */
    private fun loadDraftForEditing(messageUid: Long) {
        originalDraftData = null
        originalDraftInput = null
        originalDraftRecipients = emptyList()
        savedDraftUid = messageUid
        lastAutoSavedInputKey = null
        val sourceMessage = sessionManager.selectedMessage?.takeIf { it.uid() == messageUid }
        val folderPath = sessionManager.selectedMessageFolderPath ?: sessionManager.draftsFolderPath
        if (folderPath == null) {
            publish(errorMessage = LanguageManager.text("mail.compose.draft.folder_unavailable"))
            return
        }
        // Cancels any previous fetch before starting a new one. The identity checks in the
        // callbacks also drop late results from it.
        editFetchOperation?.cancel()
        editFetchOperation = sessionManager.imapSession.fetchParsedMessageByUIDOperation(folderPath, messageUid)
        val operation = editFetchOperation
        if (operation == null) {
            publish(errorMessage = LanguageManager.text("mail.compose.draft.message_unavailable"))
            return
        }
        operation.start(object : OperationCallback {
            override fun succeeded() {
                // If another load replaced the operation, or onCleared set the field to null, this
                // result is discarded.
                if (editFetchOperation !== operation) return
                val parser = operation.parser()
                val header = parser?.header() ?: sourceMessage?.header()
                if (parser == null && header == null) {
                    editFetchOperation = null
                    publish(errorMessage = LanguageManager.text("mail.compose.draft.message_unavailable"))
                    return
                }
                // Address lists are turned back into RFC822 strings so the compose fields can show
                // them like typed input. The scheduled date header is parsed in the Asia/Shanghai
                // zone, and an absent or unparsable value falls back to scheduledDraftAtMillis.
                val input = MailSendEditInput(
                    to = Address.RFC822StringForAddresses(header?.to().orEmpty()),
                    cc = Address.RFC822StringForAddresses(header?.cc().orEmpty()),
                    bcc = Address.RFC822StringForAddresses(header?.bcc().orEmpty()),
                    subject = header?.subject().orEmpty(),
                    body = MailBodyRenderer.renderPlainTextBody(parser),
                    scheduledAtMillis = header?.extraHeaderValueForName(SCHEDULED_DATE_HEADER)
                        ?.let(::parseScheduledDate)
                        ?: scheduledDraftAtMillis
                )
                originalDraftInput = input
                // Keeps a copy of the parser's bytes. If reading them throws, the value is null,
                // which turns off the unchanged-resend path in sendWithMailConfig.
                originalDraftData = runCatching { parser?.data()?.copyOf() }.getOrNull()
                originalDraftRecipients = (
                    header?.to().orEmpty() +
                        header?.cc().orEmpty() +
                        header?.bcc().orEmpty()
                    ).filter { isValidMailbox(it.mailbox()) }
                    .distinctBy { it.mailbox().orEmpty().lowercase() }
                Log.i(
                    TAG,
                    "草稿原始 MIME 已加载: uid=${messageUid}, dataBytes=${originalDraftData?.size ?: 0}, recipients=${originalDraftRecipients.size}"
                )
                publish(
                    editInput = input
                )
                editFetchOperation = null
            }

            override fun failed(exception: MailException?) {
                if (editFetchOperation !== operation) return
                editFetchOperation = null
                // The {error} placeholder gets the exception message, or the message-unavailable
                // text when the exception is null or has a blank message.
                publish(
                    errorMessage = LanguageManager.text("mail.compose.draft.load_failed").replace(
                        "{error}",
                        exception?.message?.takeIf { it.isNotBlank() }
                            ?: LanguageManager.text("mail.compose.draft.message_unavailable")
                    )
                )
            }
        })
    }

    /**
     * Validation runs before the busy check, so an input error is published even while another
     * send is running. Providers without usesWMailAttachmentHeader skip the tenant config refresh
     * and go straight on with the existing external-send rule enforced.
     */
    fun send(
        input: MailSendInput,
        replyForwardContext: MailReplyForwardContext? = null
    ) {
        val inputError = validateSendInput(input)
        if (inputError != null) {
            publish(isSending = false, inputError = inputError)
            return
        }
        if (isSending || isPreparingAttachments || isCheckingMailConfig) return
        val activeProvider = sessionManager.activeProvider
        if (!activeProvider.usesWMailAttachmentHeader) {
            sendWithMailConfig(input, replyForwardContext, null, true)
            return
        }

        // Set before launching, so further send calls return at the busy check until the refresh
        // finishes on the main thread.
        isCheckingMailConfig = true
        publish(isCheckingMailConfig = true)

        viewModelScope.launch(Dispatchers.IO) {
            val configResult = BusinessComponent.accountSettingsRepository.refreshMailConfig()
            withContext(Dispatchers.Main) {
                isCheckingMailConfig = false
                publish(isCheckingMailConfig = false)
                val mailConfig = when (configResult) {
                    is ApiResult.Success -> configResult.data
                    is ApiResult.Failure -> null
                }
                // Without a loaded tenant config the existing external-send rule applies
                sendWithMailConfig(input, replyForwardContext, mailConfig, mailConfig == null)
            }
        }
    }

    /**
     * mailConfig limits the size and count of attachments when it is present.
     * enforceExistingExternalRule forces the external-recipient check whatever the config says.
     */
    internal fun sendWithMailConfig(
        input: MailSendInput,
        replyForwardContext: MailReplyForwardContext?,
        mailConfig: TenantMailConfigModel?,
        enforceExistingExternalRule: Boolean
    ) {
        // Any scheduled time or known scheduled task sends the mail through the scheduled-mail API
        // instead of SMTP.
        if (input.scheduledAtMillis != null || scheduledTaskNo != null) {
            sendScheduled(input, replyForwardContext, mailConfig, enforceExistingExternalRule)
            return
        }
        val provider = sessionManager.activeProvider
        val originalData = originalDraftData
        val originalInput = originalDraftInput
        // The shortcut needs a loaded draft with raw bytes and valid recipients, no reply or
        // forward context, and input equal to what was loaded. The stored MIME is then sent as is,
        // with no upload, no size limits and no new headers.
        if (
            replyForwardContext == null &&
            originalData != null &&
            originalInput != null &&
            originalDraftRecipients.isNotEmpty() &&
            matchesUnchangedDraft(input, originalInput)
        ) {
            if (isExternalSendDenied(provider.emailAddress, originalDraftRecipients, mailConfig, enforceExistingExternalRule)) {
                publish(isSending = false, errorMessage = LanguageManager.text("mail.compose.external_send_denied"))
                return
            }
            Log.i(
                TAG,
                "草稿未修改，直接发送原始 MIME: dataBytes=${originalData.size}, recipients=${originalDraftRecipients.size}"
            )
            send(listOf(MailSendRequest(
                provider = provider,
                from = Address.addressWithMailbox(provider.emailAddress),
                recipients = originalDraftRecipients,
                data = originalData
            )), true)
            return
        }

        // The recipient fields are parsed separately so the header can keep To, Cc and Bcc apart.
        // The merged, deduplicated list is what the external check and the SMTP envelope use.
        val to = parseRecipients(input.to)
        val cc = parseRecipients(input.cc)
        val bcc = parseRecipients(input.bcc)
        val from = Address.addressWithMailbox(provider.emailAddress)
        val recipients = mergeUniqueRecipients(to, cc, bcc)
        if (isExternalSendDenied(provider.emailAddress, recipients, mailConfig, enforceExistingExternalRule)) {
            publish(isSending = false, errorMessage = LanguageManager.text("mail.compose.external_send_denied"))
            return
        }

        // In a separate send, each unique recipient gets its own header with only themselves in
        // To, including addresses typed in Cc or Bcc. For example, To "a@x" and Cc "b@x" give two
        // requests. Each header also gets its own fresh Message-ID.
        val sendHeaders = if (input.separateSend) {
            recipients.map { recipient ->
                listOf(recipient) to MessageHeader().apply {
                    setFrom(from)
                    setTo(listOf(recipient))
                    setSubject(input.subject.trim())
                    applyReadReceiptHeaders(this, input.readReceipt, provider.emailAddress)
                    applyReplyThreadHeaders(this, replyForwardContext)
                }
            }
        } else {
            // In one combined message, the envelope holds every To, Cc and Bcc address, so Bcc
            // recipients get the mail even though they are listed only in the Bcc header.
            listOf(recipients to MessageHeader().apply {
                setFrom(from)
                setTo(to)
                if (cc.isNotEmpty()) setCc(cc)
                if (bcc.isNotEmpty()) setBcc(bcc)
                setSubject(input.subject.trim())
                applyReadReceiptHeaders(this, input.readReceipt, provider.emailAddress)
                applyReplyThreadHeaders(this, replyForwardContext)
            })
        }

        // Checked again after the header work. Limits are then tested against all local
        // attachments, including inline ones whose token is no longer in the body.
        if (isSending || isPreparingAttachments) return
        val configError = validateMailConfigLimits(mailConfig, input.attachments + input.inlineAttachments, estimatedMessageSizeBytes(input))
        if (configError != null) {
            publish(isSending = false, errorMessage = configError)
            return
        }
        // isSending stays false while preparing. The isPreparingAttachments flag alone blocks
        // other sends and draft saves until the coroutine settles it.
        isPreparingAttachments = true
        publish(isSending = false, isPreparingAttachments = true)
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                val remoteAttachments = uploadAttachments(input)
                logSendMailInfo(
                    input = input,
                    from = from,
                    recipients = recipients,
                    remoteAttachments = remoteAttachments,
                    isScheduled = false
                )
                // Attachments are uploaded once and their links are shared by every per-recipient
                // message. buildMessageData runs once per header.
                sendHeaders.map { (requestRecipients, header) ->
                    MailSendRequest(
                        provider = provider,
                        from = from,
                        recipients = requestRecipients,
                        data = buildMessageData(
                            input = input,
                            header = header,
                            includeReceiptMarker = true,
                            replyForwardContext = replyForwardContext,
                            remoteAttachments = remoteAttachments
                        )
                    )
                }
            }.onSuccess { requests ->
                withContext(Dispatchers.Main) {
                    // Cleared before handing off, so the publish inside send reports preparation
                    // as finished. send checks only isSending, which is still false here.
                    isPreparingAttachments = false
                    send(requests, true)
                }
            }.onFailure {
                withContext(Dispatchers.Main) {
                    // Any exception from upload, message building or JSON encoding ends up here
                    // and is reported as an attachment upload failure.
                    isPreparingAttachments = false
                    isSending = false
                    publish(
                        isPreparingAttachments = false,
                        sendSucceeded = false,
                        errorMessage = LanguageManager.text("mail.compose.attach.upload_failed")
                    )
                }
            }
        }
    }

    /**
     * Builds a request for the scheduled-mail service, not a MIME message. There is no
     * unchanged-draft shortcut, and the same external and limit checks run first.
     */
    private fun sendScheduled(
        input: MailSendInput,
        replyForwardContext: MailReplyForwardContext?,
        mailConfig: TenantMailConfigModel?,
        enforceExistingExternalRule: Boolean
    ) {
        val provider = sessionManager.activeProvider
        val from = Address.addressWithMailbox(provider.emailAddress)
        val to = parseRecipients(input.to)
        val cc = parseRecipients(input.cc)
        val bcc = parseRecipients(input.bcc)
        val recipients = mergeUniqueRecipients(to, cc, bcc)
        if (isExternalSendDenied(provider.emailAddress, recipients, mailConfig, enforceExistingExternalRule)) {
            publish(isSending = false, errorMessage = LanguageManager.text("mail.compose.external_send_denied"))
            return
        }

        if (isSending || isPreparingAttachments) return
        val configError = validateMailConfigLimits(mailConfig, input.attachments + input.inlineAttachments, estimatedMessageSizeBytes(input))
        if (configError != null) {
            publish(isSending = false, errorMessage = configError)
            return
        }
        isPreparingAttachments = true
        publish(isSending = false, isPreparingAttachments = true)
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                val remoteAttachments = uploadAttachments(input)
                logSendMailInfo(
                    input = input,
                    from = from,
                    recipients = recipients,
                    remoteAttachments = remoteAttachments,
                    isScheduled = true
                )
                // For a separate send, all unique recipients go into to, with empty cc and bcc and
                // sendSeparately true. Blank mailboxes are dropped. scheduledDate is null when
                // only scheduledTaskNo triggered this path, and clientRequestId is a new UUID on
                // every call.
                BusinessComponent.scheduledMailRepository.send(
                    ScheduledMailRequest(
                        to = if (input.separateSend) recipients.mapNotNull { it.mailbox()?.takeIf(String::isNotBlank) } else to.mapNotNull { it.mailbox()?.takeIf(String::isNotBlank) },
                        cc = if (input.separateSend) emptyList() else cc.mapNotNull { it.mailbox()?.takeIf(String::isNotBlank) },
                        bcc = if (input.separateSend) emptyList() else bcc.mapNotNull { it.mailbox()?.takeIf(String::isNotBlank) },
                        sendSeparately = input.separateSend,
                        subject = input.subject.trim(),
                        textBody = createScheduledTextBody(input, replyForwardContext),
                        htmlBody = createScheduledHtmlBody(input, replyForwardContext, remoteAttachments),
                        attachments = remoteAttachments.map {
                            ScheduledMailAttachment(
                                downloadUrl = it.downloadUrl,
                                fileName = it.fileName,
                                fileSizeBytes = it.size,
                                contentType = it.mimeType
                            )
                        },
                        scheduledDate = input.scheduledAtMillis?.let(::formatScheduledDate),
                        taskNo = scheduledTaskNo,
                        clientRequestId = UUID.randomUUID().toString(),
                        requestReadReceipt = input.readReceipt
                    )
                )
            }.onSuccess { result ->
                withContext(Dispatchers.Main) {
                    isPreparingAttachments = false
                    // A null scheduled time means the task is being sent now, so the message says
                    // sent rather than scheduled. An ApiResult.Failure and a thrown exception both
                    // end in the same failure text.
                    when (result) {
                        is ApiResult.Success -> {
                            isSending = false
                            val message = when (input.scheduledAtMillis) {
                                null -> LanguageManager.text("mail.compose.scheduled.send_success")
                                else -> LanguageManager.text("mail.compose.scheduled.success")
                            }
                            publish(scheduledSuccessMessage = message)
                        }
                        is ApiResult.Failure -> {
                            isSending = false
                            publish(errorMessage = LanguageManager.text("mail.compose.scheduled.failed"))
                        }
                    }
                }
            }.onFailure {
                withContext(Dispatchers.Main) {
                    isPreparingAttachments = false
                    isSending = false
                    publish(errorMessage = LanguageManager.text("mail.compose.scheduled.failed"))
                }
            }
        }
    }

    /**
     * Formats to whole seconds with no zone offset in the text, taken as Asia/Shanghai time. For
     * example, 0 ms gives "1970-01-01T08:00:00".
     */
    internal fun formatScheduledDate(timeMillis: Long): String = scheduledDateFormat().format(Date(timeMillis))

    /**
     * Trims the value and returns null on any parse error. Milliseconds lost in formatting stay
     * lost, so a round trip rounds down to the second.
     */
    private fun parseScheduledDate(value: String): Long? = runCatching {
        scheduledDateFormat().parse(value.trim())?.time
    }.getOrNull()

    /**
     * SimpleDateFormat keeps mutable parsing state, and a fresh instance per call avoids sharing
     * one between the IO and main threads.
     */
    private fun scheduledDateFormat(): SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).apply {
        timeZone = TimeZone.getTimeZone("Asia/Shanghai")
    }

    /**
     * The plain-text body has every inline token removed, then quoting for a forward or reply
     * added, then the signature appended as plain text.
     */
    private fun createScheduledTextBody(
        input: MailSendInput,
        replyForwardContext: MailReplyForwardContext?
    ): String {
        val forwardContext = replyForwardContext?.takeIf { it.mode == MailReplyForwardMode.FORWARD }
        val replyContext = replyForwardContext?.takeIf {
            it.mode == MailReplyForwardMode.REPLY || it.mode == MailReplyForwardMode.REPLY_ALL
        }
        val body = removeInlineTokens(input.body, input.inlineAttachments)
        val textBody = when {
            forwardContext != null -> createForwardText(body, forwardContext)
            replyContext != null -> createReplyText(body, replyContext)
            else -> body
        }
        return appendSignatureText(textBody, input.signatureHtml)
    }

    /**
     * Uses the caller's HTML if given. Otherwise HTML is generated only when uploaded inline
     * images or a signature need it. Tokens become img tags before the signature is appended, so
     * signature text is never scanned for tokens. A forward or reply always yields HTML. Unlike
     * buildMessageData, no link list is added, because attachments travel as structured request
     * fields.
     */
    private fun createScheduledHtmlBody(
        input: MailSendInput,
        replyForwardContext: MailReplyForwardContext?,
        remoteAttachments: List<RemoteAttachment>
    ): String? {
        val remoteInlineAttachments = remoteAttachments.filter { it.inlineToken != null }
        var scheduledHtmlBody = input.htmlBody ?: when {
            remoteInlineAttachments.isNotEmpty() -> createInlineHtml(input.body, input.inlineAttachments)
            input.signatureHtml?.isNotBlank() == true -> createPlainTextHtml(input.body)
            else -> null
        }
        scheduledHtmlBody = scheduledHtmlBody?.let { html ->
            replaceRemoteInlineTokens(html, remoteInlineAttachments)
        }
        scheduledHtmlBody = scheduledHtmlBody?.let { html ->
            appendSignatureHtml(html, input.signatureHtml)
        }
        val forwardContext = replyForwardContext?.takeIf { it.mode == MailReplyForwardMode.FORWARD }
        val replyContext = replyForwardContext?.takeIf {
            it.mode == MailReplyForwardMode.REPLY || it.mode == MailReplyForwardMode.REPLY_ALL
        }
        return when {
            forwardContext != null -> createForwardHtml(scheduledHtmlBody ?: createPlainTextHtml(input.body), forwardContext)
            replyContext != null -> createReplyHtml(scheduledHtmlBody ?: createPlainTextHtml(input.body), replyContext)
            else -> scheduledHtmlBody
        }
    }

    /**
     * Auto-saves stay silent on errors. They are skipped when the input key equals the last
     * auto-saved one, when every field is empty, or when the input still matches the loaded draft.
     * The draft header stores the scheduled time so a reload can restore it, and always has read
     * receipts turned off.
     */
    fun saveDraft(
        input: MailSendInput,
        replyForwardContext: MailReplyForwardContext? = null,
        autoSave: Boolean = false
    ) {
        val provider = sessionManager.activeProvider
        if (!provider.isCredentialsConfigured) {
            if (!autoSave) {
                publish(
                    isSending = false,
                    draftSaveError = LanguageManager.text("mail.compose.draft.save_failed").replace(
                        "{error}",
                        "IMAP"
                    )
                )
            }
            return
        }
        val inputKey = autoSaveKey(input)
        if (autoSave && (inputKey == lastAutoSavedInputKey || isEmptyForAutoSave(input))) return
        if (autoSave && originalDraftInput?.let { matchesUnchangedDraft(input, it) } == true) return
        val from = Address.addressWithMailbox(provider.emailAddress)
        val to = parseRecipients(input.to)
        val cc = parseRecipients(input.cc)
        val bcc = parseRecipients(input.bcc)
        val header = MessageHeader().apply {
            setFrom(from)
            setTo(to)
            if (cc.isNotEmpty()) setCc(cc)
            if (bcc.isNotEmpty()) setBcc(bcc)
            setSubject(input.subject.trim())
            input.scheduledAtMillis?.let { setExtraHeader(SCHEDULED_DATE_HEADER, formatScheduledDate(it)) }
            applyReadReceiptHeaders(this, false, provider.emailAddress)
            applyReplyThreadHeaders(this, replyForwardContext)
        }

        // Drafts also upload attachments and reference them by link. The input key is handed to
        // saveDraftData together with the built message data.
        if (isSending || isPreparingAttachments) return
        isPreparingAttachments = true
        publish(isSending = false, isPreparingAttachments = true)
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                val remoteAttachments = uploadAttachments(input)
                buildMessageData(input, header, false, replyForwardContext, remoteAttachments)
            }.onSuccess { messageData ->
                withContext(Dispatchers.Main) {
                    // MailDraftManager appends to Drafts and removes the draft saved before.
                    saveDraftData(messageData, autoSave, inputKey)
                }
            }.onFailure { error ->
                withContext(Dispatchers.Main) {
                    // The flag is cleared here on failure. A manual save reports the error, using
                    // "IMAP" when the exception message is blank; an auto-save reports nothing.
                    isPreparingAttachments = false
                    publish(
                        draftSaveError = if (autoSave) null
                        else LanguageManager.text("mail.compose.draft.save_failed").replace(
                            "{error}",
                            error.message?.takeIf { it.isNotBlank() } ?: "IMAP"
                        )
                    )
                }
            }
        }
    }

    /**
     * Because publish sets every one-shot field to its default, this also clears any pending
     * error, success or input-error value.
     */
    fun onDraftSaveResultHandled() {
        publish(draftSaved = false)
    }

    /**
     * Republishes the current state with sendSucceeded, errorMessage, inputError,
     * scheduledSuccessMessage and draftSaved reset, while keeping the busy flags.
     */
    fun onSendResultHandled() {
        publish(isPreparingAttachments = isPreparingAttachments)
    }

    /**
     * readReceipt and separateSend are ignored, so toggling only those does not make the input
     * count as content to auto-save.
     */
    private fun isEmptyForAutoSave(input: MailSendInput): Boolean =
        input.to.isBlank() &&
            input.cc.isBlank() &&
            input.bcc.isBlank() &&
            input.subject.isBlank() &&
            input.body.isBlank() &&
            input.htmlBody.isNullOrBlank() &&
            input.signatureHtml.isNullOrBlank() &&
            input.attachments.isEmpty() &&
            input.inlineAttachments.isEmpty() &&
            input.scheduledAtMillis == null

    /**
     * Hashes a flat list of the string fields. Each attachment adds four entries, with its bytes
     * reduced to contentHashCode, so changing a file's content changes the key without hashing
     * whole byte arrays into strings.
     */
    private fun autoSaveKey(input: MailSendInput): Int = listOf(
        input.to,
        input.cc,
        input.bcc,
        input.subject,
        input.body,
        input.htmlBody.orEmpty(),
        input.signatureHtml.orEmpty(),
        input.readReceipt.toString(),
        input.separateSend.toString(),
        input.scheduledAtMillis?.toString().orEmpty(),
        *input.attachments.flatMap {
            listOf(it.fileName, it.mimeType, it.inlineToken.orEmpty(), it.data.contentHashCode().toString())
        }.toTypedArray(),
        *input.inlineAttachments.flatMap {
            listOf(it.fileName, it.mimeType, it.inlineToken.orEmpty(), it.data.contentHashCode().toString())
        }.toTypedArray()
    ).hashCode()

    /**
     * Public single-request entry point. By default it does not ask MailSendStatusManager to
     * publish status.
     */
    fun send(request: MailSendRequest, shouldPublishStatus: Boolean = false) {
        send(listOf(request), shouldPublishStatus)
    }

    internal fun send(requests: List<MailSendRequest>, shouldPublishStatus: Boolean) {
        // An already running send, an empty list, or any request whose provider lacks credentials
        // all publish the same provider-not-configured text. It names the first request's
        // provider, or the active one when the list is empty.
        if (isSending || requests.isEmpty() || requests.any { !it.provider.isCredentialsConfigured }) {
            val provider = requests.firstOrNull()?.provider ?: sessionManager.activeProvider
            publish(
                isSending = false,
                errorMessage = LanguageManager.text("mail.compose.provider_not_configured")
                    .replace("{provider}", LanguageManager.text(provider.displayNameKey))
            )
            return
        }

        isSending = true
        publish(isSending = true)
        // Read once before starting, so the callbacks use the failed-mail id current at send time
        // even if the state changes later.
        val failedMailId = mutableUiState.value?.failedMailId
        val started = MailSendStatusManager.send(
            requests,
            shouldPublishStatus,
            { success, errorMessage ->
                isSending = false
                // On success the stored draft data is dropped, so a later send from this screen
                // builds a new message, and the failed-mail record being edited is deleted.
                if (success) {
                    originalDraftData = null
                    originalDraftInput = null
                    originalDraftRecipients = emptyList()
                    failedMailId?.let(FailedMailManager::delete)
                }
                publish(sendSucceeded = success, errorMessage = errorMessage)
            },
            failedMailId?.let { id ->
                { failedRequests, errorMessage ->
                    failedRequests.firstOrNull()?.let { request ->
                        FailedMailManager.replaceFailedMail(id, request, errorMessage)
                    }
                }
            }
        )
        // If MailSendStatusManager does not start the send, the busy flag is rolled back and the
        // active provider is named in the error.
        if (!started) {
            isSending = false
            publish(errorMessage = LanguageManager.text("mail.compose.provider_not_configured").replace(
                "{provider}",
                LanguageManager.text(sessionManager.activeProvider.displayNameKey)
            ))
        }
    }

    /**
     * Setting the field to null after cancelling makes any late callback fail its identity check.
     */
    override fun onCleared() {
        editFetchOperation?.cancel()
        editFetchOperation = null
        super.onCleared()
    }

    /**
     * Uses postValue, so it can be called from any thread. Busy flags default to the current
     * fields, persistent fields to the last posted state, and one-shot fields to null or false, so
     * every call clears them unless they are passed.
     */
    internal fun publish(
        isSending: Boolean = this.isSending,
        isCheckingMailConfig: Boolean = this.isCheckingMailConfig,
        sendSucceeded: Boolean = false,
        errorMessage: String? = null,
        providerName: String = mutableUiState.value?.providerName.orEmpty(),
        senderAddress: String = mutableUiState.value?.senderAddress.orEmpty(),
        isPreparingAttachments: Boolean = this.isPreparingAttachments,
        inputError: MailSendInputError? = null,
        scheduledSuccessMessage: String? = null,
        draftSaved: Boolean = false,
        draftSaveError: String? = null,
        editMessageUid: Long? = mutableUiState.value?.editMessageUid,
        editInput: MailSendEditInput? = mutableUiState.value?.editInput,
        failedMailId: String? = mutableUiState.value?.failedMailId,
        signatures: List<TenantSignatureItemModel> = mutableUiState.value?.signatures.orEmpty(),
        isLoadingSignatures: Boolean = mutableUiState.value?.isLoadingSignatures == true,
        signatureLoadError: Boolean = mutableUiState.value?.signatureLoadError == true
    ) {
        mutableUiState.postValue(
            MailSendUiState(
                isSending = isSending,
                isCheckingMailConfig = isCheckingMailConfig,
                isPreparingAttachments = isPreparingAttachments,
                sendSucceeded = sendSucceeded,
                errorMessage = errorMessage,
                providerName = providerName,
                senderAddress = senderAddress,
                inputError = inputError,
                scheduledSuccessMessage = scheduledSuccessMessage,
                draftSaved = draftSaved,
                draftSaveError = draftSaveError,
                editMessageUid = editMessageUid,
                editInput = editInput,
                failedMailId = failedMailId,
                signatures = signatures,
                isLoadingSignatures = isLoadingSignatures,
                signatureLoadError = signatureLoadError
            )
        )
    }

    private fun parseRecipients(value: String): List<Address> = value
        .split(',', ';', '\n')
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .mapNotNull { item -> runCatching { Address.addressWithRFC822String(item) }.getOrNull() }
        .filter { isValidMailbox(it.mailbox()) }

    /**
     * Rejects null, blank, and the literal text "null" in any letter case.
     */
    private fun isValidMailbox(value: String?): Boolean =
        !value.isNullOrBlank() && !value.equals("null", ignoreCase = true)

    /**
     * Returns the bare mailbox from an RFC822 string. If parsing throws, the raw value trimmed is
     * returned; if parsing succeeds but the mailbox is null, the result is empty.
     */
    private fun mailboxAddress(value: String): String =
        runCatching { Address.addressWithRFC822String(value).mailbox().orEmpty() }
            .getOrDefault(value)
            .trim()

    /**
     * Keeps the first occurrence in To, Cc, Bcc order, comparing mailboxes case-insensitively.
     */
    private fun mergeUniqueRecipients(vararg groups: List<Address>): List<Address> =
        groups.flatMap { it }.distinctBy { it.mailbox().orEmpty().lowercase() }

    private fun hasExternalRecipient(senderAddress: String?, recipients: List<Address>): Boolean {
        val senderDomain = emailDomain(senderAddress) ?: return false
        return recipients.any { recipient ->
            emailDomain(recipient.mailbox()) != senderDomain
        }
    }

    private fun isExternalSendDenied(
        senderAddress: String?,
        recipients: List<Address>,
        mailConfig: TenantMailConfigModel?,
        enforceExistingExternalRule: Boolean
    ): Boolean {
        // Skips the check only when the existing rule is not enforced and the config does not set
        // allowExternalSend to false. A null config without enforcement is therefore never denied,
        // but callers pass enforcement whenever the config is null.
        if (!enforceExistingExternalRule && mailConfig?.allowExternalSend != false) return false
        return hasExternalRecipient(senderAddress, recipients)
    }

    /**
     * Each limit applies only when it is positive. Checks run in order: attachment count, size of
     * each file, total size, then estimated message size. The first one that fails returns its
     * text. Sizes are raw local bytes before upload. For example, a 10 MB limit rejects a
     * 10485761-byte file.
     */
    internal fun validateMailConfigLimits(
        mailConfig: TenantMailConfigModel?,
        attachments: List<MailSendAttachment>,
        messageSizeBytes: Int
    ): String? {
        if (mailConfig == null) return null
        if (mailConfig.maxAttachmentCount > 0 && attachments.size > mailConfig.maxAttachmentCount) {
            return LanguageManager.text("mail.compose.attach.too_many")
                .replace("{count}", mailConfig.maxAttachmentCount.toString())
        }
        if (
            mailConfig.normalAttachmentSizeMb > 0 &&
            attachments.any { it.data.size.toLong() > mailConfig.normalAttachmentSizeMb.toSizeBytes() }
        ) {
            return LanguageManager.text("mail.compose.attach.single_too_large")
                .replace("{size}", mailConfig.normalAttachmentSizeMb.toString())
        }
        if (
            mailConfig.largeAttachmentThresholdMb > 0 &&
            attachments.sumOf { it.data.size.toLong() } > mailConfig.largeAttachmentThresholdMb.toSizeBytes()
        ) {
            return LanguageManager.text("mail.compose.attach.total_too_large")
                .replace("{size}", mailConfig.largeAttachmentThresholdMb.toString())
        }
        if (
            mailConfig.maxMessageSizeMb > 0 &&
            messageSizeBytes.toLong() > mailConfig.maxMessageSizeMb.toSizeBytes()
        ) {
            return LanguageManager.text("mail.compose.message_too_large")
                .replace("{size}", mailConfig.maxMessageSizeMb.toString())
        }
        return null
    }

    /**
     * Widened to Long before multiplying, so 2048 MB gives 2147483648 instead of overflowing Int.
     */
    private fun Int.toSizeBytes(): Long = toLong() * 1024L * 1024L

    /**
     * Adds raw attachment bytes and the UTF-8 sizes of the text fields, without MIME headers,
     * encoding overhead or quoted content.
     */
    private fun estimatedMessageSizeBytes(input: MailSendInput): Int =
        input.attachments.sumOf { it.data.size } +
            input.inlineAttachments.sumOf { it.data.size } +
            input.to.toByteArray(Charsets.UTF_8).size +
            input.cc.toByteArray(Charsets.UTF_8).size +
            input.bcc.toByteArray(Charsets.UTF_8).size +
            input.subject.toByteArray(Charsets.UTF_8).size +
            input.body.toByteArray(Charsets.UTF_8).size +
            input.htmlBody.orEmpty().toByteArray(Charsets.UTF_8).size +
            input.signatureHtml.orEmpty().toByteArray(Charsets.UTF_8).size

    private fun emailDomain(value: String?): String? = value
        ?.trim()
        ?.substringAfterLast('@', "")
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?.lowercase()

    /**
     * Only fields that MailSendEditInput holds can be compared, so any HTML, signature,
     * attachment, read receipt or separate-send choice counts as a change. Recipient strings are
     * compared trimmed; subject and body must match exactly. The scheduled time is not compared
     * because scheduled sends are routed away first.
     */
    private fun matchesUnchangedDraft(input: MailSendInput, original: MailSendEditInput): Boolean =
        input.to.trim() == original.to.trim() &&
            input.cc.trim() == original.cc.trim() &&
            input.bcc.trim() == original.bcc.trim() &&
            input.subject == original.subject &&
            input.body == original.body &&
            input.htmlBody.isNullOrBlank() &&
            input.signatureHtml.isNullOrBlank() &&
            input.attachments.isEmpty() &&
            input.inlineAttachments.isEmpty() &&
            !input.readReceipt &&
            !input.separateSend

    /**
     * Always sets a new random Message-ID, so every header built, including each per-recipient
     * copy, gets its own ID. Without a sender address, the receipt headers are removed even if
     * receipts were requested.
     */
    private fun applyReadReceiptHeaders(
        header: MessageHeader,
        enabled: Boolean,
        senderAddress: String?
    ) {
        header.setMessageID("<${UUID.randomUUID()}@androidexample>")
        if (enabled && !senderAddress.isNullOrBlank()) {
            header.setExtraHeader("Disposition-Notification-To", senderAddress)
            header.setExtraHeader("Return-Receipt-To", senderAddress)
        } else {
            header.removeExtraHeader("Disposition-Notification-To")
            header.removeExtraHeader("Return-Receipt-To")
        }
    }

    /**
     * Only replies get thread headers; forwards and new mail return at once. References is the
     * source references followed by the source ID, with blanks and repeats dropped. For example,
     * refs [a, b] and ID b give [a, b].
     */
    private fun applyReplyThreadHeaders(
        header: MessageHeader,
        replyForwardContext: MailReplyForwardContext?
    ) {
        val context = replyForwardContext
            ?.takeIf {
                it.mode == MailReplyForwardMode.REPLY || it.mode == MailReplyForwardMode.REPLY_ALL
            }
            ?: return
        val references = (context.sourceReferences + context.sourceMessageId)
            .filter { it.isNotBlank() }
            .distinct()
        if (context.sourceMessageId.isNotBlank()) {
            header.setInReplyTo(listOf(context.sourceMessageId))
        }
        if (references.isNotEmpty()) {
            header.setReferences(references)
        }
    }

    /**
     * Text and HTML are built separately. Inline attachments are those whose token is in the body,
     * ordered by first position. HTML exists when inline images, a caller HTML body, a signature,
     * a quote or remote attachments need it. Uploaded inline tokens become img tags, and regular
     * uploads are appended as a link list and recorded in a header. The header passed in is
     * changed as a side effect.
     */
    @Throws(JSONException::class)
    private fun buildMessageData(
        input: MailSendInput,
        header: MessageHeader,
        includeReceiptMarker: Boolean,
        replyForwardContext: MailReplyForwardContext? = null,
        remoteAttachments: List<RemoteAttachment> = emptyList()
    ): ByteArray {
        val inlineAttachments = input.inlineAttachments
            .filter { it.inlineToken != null && input.body.contains(it.inlineToken) }
            .sortedBy { input.body.indexOf(it.inlineToken.orEmpty()) }
        val body = removeInlineTokens(input.body, input.inlineAttachments)
        val htmlBody = when {
            inlineAttachments.isNotEmpty() -> input.htmlBody ?: createInlineHtml(input.body, inlineAttachments)
            // Neither HTML nor signature means a plain-text-only body, unless quoting or
            // attachment links below add HTML.
            input.htmlBody.isNullOrBlank() && input.signatureHtml.isNullOrBlank() -> null
            else -> input.htmlBody?.takeIf { it.isNotBlank() } ?: createPlainTextHtml(body)
        }?.let { appendSignatureHtml(it, input.signatureHtml) }
        val forwardContext = replyForwardContext?.takeIf { it.mode == MailReplyForwardMode.FORWARD }
        val replyContext = replyForwardContext?.takeIf {
            it.mode == MailReplyForwardMode.REPLY || it.mode == MailReplyForwardMode.REPLY_ALL
        }
        val bodyText = when {
            forwardContext != null -> createForwardText(body, forwardContext)
            replyContext != null -> createReplyText(body, replyContext)
            else -> body
        }
        val bodyHtml = when {
            forwardContext != null -> createForwardHtml(htmlBody ?: createPlainTextHtml(body), forwardContext)
            replyContext != null -> createReplyHtml(htmlBody ?: createPlainTextHtml(body), replyContext)
            else -> htmlBody
        }
        val remoteInlineAttachments = remoteAttachments.filter { it.inlineToken != null }
        val remoteRegularAttachments = remoteAttachments.filter { it.inlineToken == null }
        // When no HTML exists yet but there are uploads, the already quoted text is turned into
        // HTML so the links have somewhere to go.
        val finalHtmlBody = (bodyHtml ?: if (remoteAttachments.isNotEmpty()) createPlainTextHtml(bodyText) else null)
            ?.let { html -> replaceRemoteInlineTokens(html, remoteInlineAttachments) }
            ?.let { html -> html + createRemoteAttachmentHtml(remoteRegularAttachments) }
        val finalTextBody = appendSignatureText(bodyText, input.signatureHtml)
        applyRemoteAttachmentHeader(header, remoteRegularAttachments)

        return MessageBuilder().apply {
            setHeader(header)
            setTextBody(finalTextBody)
            finalHtmlBody?.let(::setHTMLBody)
        }.data()
    }

    /**
     * Uploads in order the regular attachments plus the inline ones whose token is still in the
     * body. If any upload throws, every file uploaded so far is deleted and the error is rethrown
     * to the caller's onFailure.
     */
    private suspend fun uploadAttachments(input: MailSendInput): List<RemoteAttachment> {
        val uploadedFiles = mutableListOf<RemoteFileUploader.UploadedFile>()
        return runCatching {
            (input.attachments + input.inlineAttachments
                .filter { attachment ->
                    attachment.inlineToken != null && input.body.contains(attachment.inlineToken)
                })
                .map { attachment ->
                    val mimeType = attachment.mimeType.ifBlank {
                        // A blank MIME type is guessed from the file name, and falls back to
                        // application/octet-stream when no type is known.
                        Attachment.mimeTypeForFilename(attachment.fileName) ?: "application/octet-stream"
                    }
                    val uploadedFile = remoteFileUploader.upload(attachment.fileName, mimeType, attachment.data)
                    uploadedFiles.add(uploadedFile)
                    // fileId keeps the uploader's url, which goes into the attachments header;
                    // downloadUrl is built from it for HTML links and scheduled requests.
                    RemoteAttachment(
                        fileName = uploadedFile.fileName,
                        mimeType = uploadedFile.mimeType,
                        size = uploadedFile.size,
                        fileId = uploadedFile.url,
                        downloadUrl = FileComponent.downloadUrl(uploadedFile.url),
                        fileType = uploadedFile.fileType,
                        inlineToken = attachment.inlineToken
                    )
                }
        }.onFailure { error ->
            Log.e(
                TAG,
                "远程附件上传失败: count=${input.attachments.size + input.inlineAttachments.size}",
                error
            )
            uploadedFiles.forEach { remoteFileUploader.deleteQuietly(it.url) }
        }.getOrThrow()
    }

    private fun logSendMailInfo(
        input: MailSendInput,
        from: Address,
        recipients: List<Address>,
        remoteAttachments: List<RemoteAttachment>,
        isScheduled: Boolean
    ) {
        // Counts local attachments the same way uploadAttachments picks them, so the two logged
        // counts match after a successful upload.
        val localAttachments = input.attachments + input.inlineAttachments
            .filter { attachment ->
                attachment.inlineToken != null && input.body.contains(attachment.inlineToken)
            }
        val sendType = if (isScheduled) "scheduled" else "smtp"
        Log.i(
            TAG,
            "发送邮件信息: type=$sendType, from=$from, to=${input.to}, cc=${input.cc}, " +
                "bcc=${input.bcc}, recipients=$recipients, subject=${input.subject.trim()}, " +
                "readReceipt=${input.readReceipt}, separateSend=${input.separateSend}, " +
                "localAttachmentCount=${localAttachments.size}, remoteAttachmentCount=${remoteAttachments.size}"
        )
        Log.i(TAG, "发送邮件纯文本正文: ${input.body}")
        input.htmlBody?.takeIf { it.isNotBlank() }?.let { html ->
            Log.i(TAG, "发送邮件 HTML 正文: $html")
        }
        Log.i(
            TAG,
            "发送邮件本地附件: " + localAttachments.joinToString(", ") { attachment ->
                "name=${attachment.fileName}, mimeType=${attachment.mimeType}, " +
                    "size=${attachment.data.size}, inline=${attachment.inlineToken != null}"
            }
        )
        Log.i(
            TAG,
            "发送邮件远程附件: " + remoteAttachments.joinToString(", ") { attachment ->
                "name=${attachment.fileName}, mimeType=${attachment.mimeType}, " +
                    "size=${attachment.size}, fileType=${attachment.fileType}, " +
                    "inline=${attachment.inlineToken != null}"
            }
        )
    }

    /**
     * Replaces every occurrence of each token with an img tag whose source is the HTML-escaped
     * download URL. For example, "[i]" becomes <img src="...">.
     */
    private fun replaceRemoteInlineTokens(
        html: String,
        attachments: List<RemoteAttachment>
    ): String = attachments.fold(html) { currentHtml, attachment ->
        currentHtml.replace(
            attachment.inlineToken.orEmpty(),
            """<img src="${attachment.downloadUrl.escapeHtml()}">"""
        )
    }

    /**
     * Sizes are passed as byte counts in string form.
     */
    private fun createRemoteAttachmentHtml(attachments: List<RemoteAttachment>): String =
        AttachmentHtmlGenerator
            .makeHTML(attachments.map {
                AttachmentHtmlGenerator.AttachmentItem(
                    url = it.downloadUrl,
                    size = it.size.toString(),
                    name = it.fileName
                )
            })

    @Throws(JSONException::class)
    private fun applyRemoteAttachmentHeader(
        header: MessageHeader,
        attachments: List<RemoteAttachment>
    ) {
        // No header is added when there are no regular attachments. Each entry holds url from
        // fileId, size in bytes, name, and fileType only when present, for example
        // [{"url":"f1","size":12,"name":"a.txt"}].
        if (attachments.isEmpty()) return
        val value = JSONArray().apply {
            attachments.forEach { attachment ->
                put(
                    JSONObject()
                        .put("url", attachment.fileId)
                        .put("size", attachment.size)
                        .put("name", attachment.fileName)
                        .apply {
                            attachment.fileType?.let { put("fileType", it) }
                        }
                )
            }
        }.toString()
        // Non-ASCII JSON is base64-encoded so the header value stays ASCII
        val headerValue = if (value.any { it.code > 127 }) {
            "b64:" + Base64.encodeToString(value.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        } else {
            value
        }
        header.setExtraHeader("X-WMail-Attachments", headerValue)
    }

    /**
     * Returns the body unchanged when there is nothing to quote. Otherwise the
     * blank-line-separated parts are the body, the quote header and the quoted text, with empty
     * parts left out. For example, "Hi\n", "From: a" and "x" give "Hi\n\nFrom: a\n\nx".
     */
    private fun createForwardText(
        body: String,
        replyForwardContext: MailReplyForwardContext
    ): String {
        val quotedText = replyForwardContext.quotedText
        if (quotedText.isBlank()) return body
        return body.trimEnd().takeIf { it.isNotBlank() }?.plus("\n\n").orEmpty() +
            replyForwardContext.quoteHeader.trimEnd()
                .takeIf { it.isNotBlank() }
                ?.plus("\n\n")
                .orEmpty() +
            quotedText
    }

    /**
     * Quoted HTML falls back to escaped quoted text, and with neither the body comes back alone. A
     * non-blank quote header is escaped and wrapped with the quote in a bordered div. The quoted
     * section always follows a line break and a horizontal rule.
     */
    private fun createForwardHtml(
        bodyHtml: String,
        replyForwardContext: MailReplyForwardContext
    ): String {
        val quotedHtml = replyForwardContext.quotedHtml
            .takeIf { it.isNotBlank() }
            ?: replyForwardContext.quotedText.takeIf { it.isNotBlank() }?.let(::createPlainTextHtml)
            ?: return bodyHtml
        val quoteHeader = replyForwardContext.quoteHeader.trimEnd()
        val quotedSection = if (quoteHeader.isBlank()) {
            quotedHtml
        } else {
            val quoteHeaderHtml = quoteHeader.escapeHtml().replace("\n", "<br>")
            "<div style=\"border-left:2px solid #d9d9d9;padding-left:8px;color:#666;\">$quoteHeaderHtml<br><br>$quotedHtml</div>"
        }
        return "$bodyHtml<br><hr>$quotedSection"
    }

    /**
     * Unlike a forward, a reply needs both a quote header and quoted text. The header is used
     * untrimmed and followed by a single newline.
     */
    private fun createReplyText(
        body: String,
        replyForwardContext: MailReplyForwardContext
    ): String {
        val quotedText = replyForwardContext.quotedText
        if (replyForwardContext.quoteHeader.isBlank() || quotedText.isBlank()) return body
        return body.trimEnd().takeIf { it.isNotBlank() }?.plus("\n\n").orEmpty() +
            replyForwardContext.quoteHeader + "\n" +
            quotedText
    }

    /**
     * A blank quote header returns the body without any quote, even when quoted content exists.
     * There is no horizontal rule, and a single line break separates header and quote.
     */
    private fun createReplyHtml(
        bodyHtml: String,
        replyForwardContext: MailReplyForwardContext
    ): String {
        val quotedHtml = replyForwardContext.quotedHtml
            .takeIf { it.isNotBlank() }
            ?: replyForwardContext.quotedText.takeIf { it.isNotBlank() }?.let(::createPlainTextHtml)
            ?: return bodyHtml
        if (replyForwardContext.quoteHeader.isBlank()) return bodyHtml
        val quoteHeaderHtml = replyForwardContext.quoteHeader.escapeHtml().replace("\n", "<br>")
        return "$bodyHtml<br><div style=\"border-left:2px solid #d9d9d9;padding-left:8px;color:#666;\">$quoteHeaderHtml<br>$quotedHtml</div>"
    }

    /**
     * Escapes first, then turns newlines into line breaks, so "a<b\nc" becomes
     * "<div>a&lt;b<br>c</div>".
     */
    private fun createPlainTextHtml(body: String): String =
        "<div>${body.escapeHtml().replace("\n", "<br>")}</div>"

    /**
     * The trimmed signature is inserted as raw HTML, with a line break before it only when the
     * body is not blank.
     */
    private fun appendSignatureHtml(
        bodyHtml: String,
        signatureHtml: String?
    ): String {
        val signature = signatureHtml?.trim().orEmpty()
        if (signature.isEmpty()) return bodyHtml
        return bodyHtml + (if (bodyHtml.isBlank()) "" else "<br>") + signature
    }

    /**
     * Html.fromHtml removes the markup. A signature of markup alone, such as "<br>", yields empty
     * text and leaves the body unchanged. Otherwise the body loses its trailing whitespace and the
     * text follows after one newline.
     */
    private fun appendSignatureText(
        body: String,
        signatureHtml: String?
    ): String {
        val signature = signatureHtml?.trim().orEmpty()
        if (signature.isEmpty()) return body
        val signatureText = Html.fromHtml(signature, Html.FROM_HTML_MODE_LEGACY).toString().trim()
        if (signatureText.isEmpty()) return body
        return body.trimEnd() + (if (body.isBlank()) "" else "\n") + signatureText
    }

    private fun createInlineHtml(
        body: String,
        inlineAttachments: List<MailSendAttachment>
    ): String {
        // Attachments without a token take no part in matching.
        val tokens = inlineAttachments.mapNotNull { it.inlineToken }
        val html = StringBuilder()
        var index = 0
        // The body is scanned one character at a time. Token text is copied raw, so
        // replaceRemoteInlineTokens can find it later, while every other character is
        // HTML-escaped. When several tokens match at one position, the shortest wins. Example:
        // "a<b[i]\n" with token "[i]" gives "a&lt;b[i]<br>".
        while (index < body.length) {
            val token = tokens
                .filter { body.startsWith(it, index) }
                .minByOrNull { it.length }
            if (token == null) {
                // Escaped one character at a time, so an entity can never be split; a newline
                // becomes a line break.
                html.append(body[index].toString().escapeHtml().replace("\n", "<br>"))
                index++
            } else {
                html.append(token)
                index += token.length
            }
        }
        return html.toString()
    }

    /**
     * Removes every occurrence of each token, leaving the surrounding spaces. For example, "see
     * [i] here" becomes "see  here".
     */
    private fun removeInlineTokens(
        body: String,
        inlineAttachments: List<MailSendAttachment>
    ): String = inlineAttachments.fold(body) { currentBody, attachment ->
        attachment.inlineToken?.let { currentBody.replace(it, "") } ?: currentBody
    }

    /**
     * '&' is escaped first so the entities added by later steps are not escaped again. For
     * example, "<a&b>" becomes "&lt;a&amp;b&gt;".
     */
    private fun String.escapeHtml(): String = replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
        .replace("\"", "&quot;")
        .replace("'", "&#39;")

    /**
     * To must hold at least one valid address; Cc or Bcc alone does not satisfy this. Each field
     * is counted separately before merging, so the three fields can hold up to 600 addresses in
     * all. HTML or a signature alone does not count as a body, and the subject may be empty.
     */
    private fun validateSendInput(input: MailSendInput): MailSendInputError? {
        val recipients = parseRecipients(input.to)
        if (recipients.isEmpty()) return MailSendInputError.MISSING_RECIPIENT
        if (
            recipients.size > MAX_RECIPIENT_COUNT ||
            parseRecipients(input.cc).size > MAX_RECIPIENT_COUNT ||
            parseRecipients(input.bcc).size > MAX_RECIPIENT_COUNT
        ) {
            return MailSendInputError.RECIPIENT_COUNT_LIMIT
        }
        if (
            input.body.isBlank() &&
            input.attachments.isEmpty() &&
            input.inlineAttachments.isEmpty()
        ) {
            return MailSendInputError.MISSING_BODY_OR_ATTACHMENT
        }
        return null
    }

    /**
     * inlineToken is non-null only for uploaded inline images. Those become img tags, while the
     * rest are listed as links and in the attachments header.
     */
    private data class RemoteAttachment(
        val fileName: String,
        val mimeType: String,
        val size: Long,
        val fileId: String,
        val downloadUrl: String,
        val fileType: Int?,
        val inlineToken: String?
    )

    companion object {
        /**
         * Limit applied to each recipient field on its own in validateSendInput.
         */
        private const val MAX_RECIPIENT_COUNT = 200
        /**
         * Written into saved drafts by saveDraft and read back by loadDraftForEditing to restore
         * the scheduled time.
         */
        private const val SCHEDULED_DATE_HEADER = "X-WMail-Scheduled-Date"
        private const val TAG = "MailSendStatus"
    }
}
