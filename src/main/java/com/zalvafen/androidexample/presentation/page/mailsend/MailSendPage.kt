/*
 * Builds the compose screen and turns its state into a MailSendInput for the send, save-draft and
 * auto-save callbacks. Field values live in saveable vars, and two effects overwrite them: one
 * from a reply or forward prefill, one from a loaded edit input. withInput takes a snapshot of the
 * fields, gets the HTML from the rich-text controller, then reads attachment bytes on the IO
 * dispatcher before calling the chosen callback. While a recipient picker is open it replaces the
 * whole screen; the schedule and signature sheets are drawn over the form.
 */
package com.zalvafen.androidexample.presentation.page.mailsend

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.data.business.accountsettings.TenantSignatureItemModel
import com.zalvafen.androidexample.presentation.page.common.AssetImage
import com.zalvafen.androidexample.presentation.page.common.CommonBottomSheet
import com.zalvafen.androidexample.presentation.viewmodel.MailSendAttachment
import com.zalvafen.androidexample.presentation.viewmodel.MailSendEditInput
import com.zalvafen.androidexample.presentation.viewmodel.MailSendInput
import com.zalvafen.androidexample.presentation.viewmodel.MailSendUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID

/** Tools whose panels act on the rich-text body; MailSendToolbarPage keeps their icons shown. */
internal val MAIL_SEND_RICH_TEXT_TOOL_NAMES = setOf(
    "input_bar_inline_attachment.png",
    "input_bar_alignment.png",
    "input_bar_font.png",
    "input_bar_emoji.png",
)

/**
 * Thirty seconds without a change to any key of the auto-save effect. Each change restarts the
 * wait.
 */
private const val AUTO_SAVE_DELAY_MILLIS = 30_000L

/**
 * Each image is flattened to a token and uri pair, and restore cuts the list back into pairs. For
 * example, two images save as four strings, in the order token1, uri1, token2, uri2.
 */
private val InlineImagesSaver = listSaver<List<MailSendInlineImage>, String>(
    save = { images -> images.flatMap { listOf(it.token, it.uriString) } },
    restore = { values -> values.chunked(2).map { MailSendInlineImage(it[0], it[1]) } },
)

/**
 * Compose screen: recipients (typed or from the contact picker), subject, rich-text body, quoted
 * original for reply/forward, attachments, and the toolbar with its panels. Sending, drafts and
 * checks are left to the callbacks; the title is a text key.
 */
@Composable
fun MailSendPage(
    uiState: MailSendUiState,
    onBackClick: () -> Unit,
    onSendClick: (MailSendInput) -> Unit,
    onSaveDraftClick: (MailSendInput) -> Unit,
    onAutoSaveDraft: (MailSendInput) -> Unit,
    prefillInput: MailSendEditInput?,
    prefillKey: String?,
    initialToRecipient: String?,
    requiredRecipient: String?,
    replyForwardQuoteHeader: String,
    replyForwardQuotedHtml: String,
    replyForwardQuotedText: String,
    replyForwardOriginalAttachments: List<MailSendAttachment>,
    replyForwardLoading: Boolean,
    replyForwardContextReady: Boolean,
    title: String,
    contactList: List<MailSendContact>,
    departments: List<MailSendDepartment>,
    signatures: List<TenantSignatureItemModel>,
    isLoadingSignatures: Boolean,
    signatureLoadError: Boolean,
    onRetryLoadSignatures: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The controller holds the editor's state. The toolbar callbacks, the signature sheet and
    // withInput all reach the body's HTML and selection through it.
    val controller = remember { MailSendRichTextEditorController() }
    // initialToRecipient is read only on first composition. After that the value survives
    // recreation through the saved state.
    var to by rememberSaveable { mutableStateOf(initialToRecipient.orEmpty()) }
    var cc by rememberSaveable { mutableStateOf("") }
    var bcc by rememberSaveable { mutableStateOf("") }
    var subject by rememberSaveable { mutableStateOf("") }
    var body by rememberSaveable { mutableStateOf("") }
    var inlineImages by rememberSaveable(stateSaver = InlineImagesSaver) { mutableStateOf(emptyList<MailSendInlineImage>()) }
    var attachmentUris by rememberSaveable { mutableStateOf(emptyList<String>()) }
    // Keyed on the incoming list, so a new list of original attachments replaces this copy,
    // including any removals made from it.
    var preloadedAttachments by remember(replyForwardOriginalAttachments) {
        mutableStateOf(replyForwardOriginalAttachments)
    }
    var sendOptions by remember { mutableStateOf(MailSendSendOptions()) }
    var selectedTool by remember { mutableStateOf("") }
    var showToolPanel by remember { mutableStateOf(false) }
    var isRichTextFocused by remember { mutableStateOf(false) }
    var fontSizeSp by remember { mutableIntStateOf(14) }
    var fontColorRes by remember { mutableIntStateOf(R.color.c_1f2937) }
    var fontBold by remember { mutableStateOf(false) }
    var pickerField by remember { mutableStateOf<MailRecipientField?>(null) }
    var showSchedule by remember { mutableStateOf(false) }
    var showSignatures by remember { mutableStateOf(false) }
    // The keyboard counts as visible whenever the IME inset has any bottom height.
    val isKeyboardVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0

    // Reply/forward prefill: the required recipient (the original sender) leads the To line.
    LaunchedEffect(prefillKey) {
        // Runs when prefillKey changes. The required recipient comes first and a non-blank
        // prefill.to follows. For example, "a@x" and "b@x" give "a@x, b@x". A null recipient with
        // a blank to gives "". The body and bcc are not touched.
        val prefill = prefillInput ?: return@LaunchedEffect
        to = listOfNotNull(requiredRecipient, prefill.to.takeIf { it.isNotBlank() }).joinToString(", ")
        cc = prefill.cc
        subject = prefill.subject
    }
    // Draft or failed-mail edit: the view model publishes the loaded fields once.
    LaunchedEffect(uiState.editInput) {
        // Every field, the body included, is overwritten. Scheduling is switched on exactly when a
        // scheduled time is present.
        val edit = uiState.editInput ?: return@LaunchedEffect
        to = edit.to
        cc = edit.cc
        bcc = edit.bcc
        subject = edit.subject
        body = edit.body
        sendOptions = sendOptions.copy(schedule = edit.scheduledAtMillis != null, scheduledAtMillis = edit.scheduledAtMillis)
    }

    // The HTML is read from the editor on the main thread; file bytes are read on IO.
    fun withInput(action: (MailSendInput) -> Unit) {
        // Only images whose token still appears in the body text are sent. An image whose token
        // was deleted from the text is dropped from both the HTML and the inline attachments.
        val usedImages = inlineImages.filter { body.contains(it.token) }
        val htmlBody = controller.createHtml(usedImages)
        val fields = MailSendInput(to, cc, bcc, subject, body, htmlBody = htmlBody)
        // State is copied into locals before launch, so the coroutine uses the values from the
        // moment of the tap even if the user keeps editing.
        val uris = attachmentUris
        val preloaded = preloadedAttachments
        val options = sendOptions
        scope.launch {
            // Any attachment that readAttachment can't read is dropped by mapNotNull, and the mail
            // goes ahead without it. The scheduled time is passed only while schedule is on.
            val input = withContext(Dispatchers.IO) {
                fields.copy(
                    attachments = preloaded + uris.mapNotNull { readAttachment(context, it, null) },
                    inlineAttachments = usedImages.mapNotNull { readAttachment(context, it.uriString, it.token) },
                    readReceipt = options.readReceipt,
                    separateSend = options.separateSend,
                    scheduledAtMillis = options.scheduledAtMillis.takeIf { options.schedule },
                )
            }
            // The callback runs back in the composition's scope after the IO block has returned.
            action(input)
        }
    }

    // Auto-save runs after the form has been still for a while; the view model skips empty or
    // unchanged input.
    LaunchedEffect(to, cc, bcc, subject, body, attachmentUris, sendOptions, replyForwardContextReady) {
        // A change to any key cancels this wait and starts it again. Nothing is saved until the
        // reply or forward context is ready. When it becomes ready, the key change restarts the
        // timer.
        delay(AUTO_SAVE_DELAY_MILLIS)
        if (replyForwardContextReady) withInput(onAutoSaveDraft)
    }

    // New picks are added to the list and repeats are removed. Picking the same file twice keeps
    // one entry.
    val attachmentPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        attachmentUris = (attachmentUris + uris.map(Uri::toString)).distinct()
    }
    val inlineImagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // The token is "[image-" plus the first 8 characters of a random UUID, plus "]".
            // withInput later searches the body text for this token.
            val image = MailSendInlineImage("[image-${UUID.randomUUID().toString().take(8)}]", uri.toString())
            inlineImages = inlineImages + image
            controller.insertImages(listOf(image))
        }
    }

    // The local copy allows the smart cast; the when and the onConfirm lambda below both read it.
    val field = pickerField
    if (field != null) {
        val current = when (field) {
            MailRecipientField.TO -> to
            MailRecipientField.CC -> cc
            MailRecipientField.BCC -> bcc
        }
        // Existing addresses are split on ',' or ';', trimmed, and empty entries dropped. For
        // example, "a@x; b@x," preselects a@x and b@x.
        ContactPickerPage(
            contacts = contactList,
            departments = departments,
            initialSelectedEmails = current.split(',', ';').map { it.trim() }.filter { it.isNotEmpty() },
            onBack = { pickerField = null },
            onConfirm = { emails ->
                val kept = if (field == MailRecipientField.TO && !requiredRecipient.isNullOrBlank() &&
                    emails.none { it.equals(requiredRecipient, ignoreCase = true) }
                ) listOf(requiredRecipient) + emails else emails
                val value = kept.joinToString(", ")
                when (field) {
                    MailRecipientField.TO -> to = value
                    MailRecipientField.CC -> cc = value
                    MailRecipientField.BCC -> bcc = value
                }
                pickerField = null
            },
        )
        // The picker takes the whole screen, so the form and its sheets are not composed while it
        // is open.
        return
    }

    // Any of the three busy states disables both save and send.
    val busy = uiState.isPreparingAttachments || uiState.isCheckingMailConfig || uiState.isSending
    Column(modifier = Modifier.fillMaxSize().background(Color.White)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AssetImage(
                imageName = "navi_back.png",
                contentDescription = LanguageManager.text("common.back"),
                modifier = Modifier.size(24.dp).clickable(onClick = onBackClick),
            )
            Text(
                text = LanguageManager.text(title),
                modifier = Modifier.weight(1f).padding(start = 12.dp),
                color = colorResource(R.color.c_1f2937),
                fontSize = 18.sp,
            )
            // Save and send are both blocked until the reply or forward context is ready, even
            // though the form can already be edited.
            val canAct = replyForwardContextReady && !busy
            Text(
                text = LanguageManager.text("mail.compose.save_draft"),
                modifier = Modifier.clickable(enabled = canAct) { withInput(onSaveDraftClick) }.padding(8.dp),
                color = colorResource(R.color.c_6b7280),
                fontSize = 16.sp,
            )
            Text(
                text = LanguageManager.text("mail.compose.send"),
                modifier = Modifier.clickable(enabled = canAct) { withInput(onSendClick) }.padding(8.dp),
                color = colorResource(if (canAct) R.color.c_2563eb else R.color.c_6b7280),
                fontSize = 16.sp,
            )
        }
        HorizontalDivider(color = colorResource(R.color.c_edeff2))
        // The weight gives the scrolling fields all the height between the header and the toolbar.
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            MailSendLine("mail.compose.to", to, { to = it }) { pickerField = MailRecipientField.TO }
            MailSendLine("mail.compose.cc", cc, { cc = it }) { pickerField = MailRecipientField.CC }
            MailSendLine("mail.compose.bcc", bcc, { bcc = it }) { pickerField = MailRecipientField.BCC }
            // A null onPick means the subject line has no contact button.
            MailSendLine("mail.compose.subject", subject, { subject = it }, null)
            MailSendRichTextEditor(
                value = body,
                images = inlineImages,
                controller = controller,
                onValueChange = { body = it },
                onFocusChanged = { isRichTextFocused = it },
                modifier = Modifier.padding(16.dp),
            )
            if (replyForwardLoading) {
                Text("...", modifier = Modifier.padding(16.dp), color = colorResource(R.color.c_6b7280))
            }
            // Plain quoted text is preferred. Otherwise the quoted HTML is turned into text by
            // Html.fromHtml with flags 0, and blank HTML gives "".
            val quote = replyForwardQuotedText.ifBlank {
                replyForwardQuotedHtml.takeIf { it.isNotBlank() }?.let { android.text.Html.fromHtml(it, 0).toString() }.orEmpty()
            }
            // The header and the quote are trimmed, blanks are dropped, and the rest is joined by
            // a blank line. So a header alone shows with no gap.
            if (replyForwardQuoteHeader.isNotBlank() || quote.isNotBlank()) {
                Text(
                    text = listOf(replyForwardQuoteHeader.trim(), quote.trim()).filter { it.isNotEmpty() }.joinToString("\n\n"),
                    modifier = Modifier.padding(16.dp),
                    color = colorResource(R.color.c_6b7280),
                    fontSize = 14.sp,
                )
            }
        }
        // The inline-attachment, rich-text and emoji-panel callbacks call captureSelection on the
        // controller when picked, before the insert or style calls that follow.
        MailSendToolbarPage(
            isKeyboardVisible = isKeyboardVisible,
            isRichTextFocused = isRichTextFocused,
            selectedTool = selectedTool,
            showToolPanel = showToolPanel,
            attachmentUris = attachmentUris,
            preloadedAttachments = preloadedAttachments,
            onToolSelected = { selectedTool = it },
            onToolPanelVisibilityChanged = { showToolPanel = it },
            onAttachmentSelected = {},
            onInlineAttachmentSelected = { controller.captureSelection() },
            onRichTextToolSelected = { controller.captureSelection() },
            onInlineAlbumSelected = { inlineImagePicker.launch("image/*") },
            onSignatureSelected = {
                showSignatures = true
                if (signatures.isEmpty() && !isLoadingSignatures) onRetryLoadSignatures()
            },
            onEmojiPanelOpened = { controller.captureSelection() },
            onEmojiSelected = { controller.insertText(it) },
            onParagraphStyleSelected = { controller.applyParagraphStyle(it) },
            fontSizeSp = fontSizeSp,
            fontColorRes = fontColorRes,
            fontBold = fontBold,
            onFontSizeSelected = { fontSizeSp = it; controller.applyFontSize(it) },
            onFontColorSelected = { fontColorRes = it; controller.applyFontColor(it) },
            onFontBoldSelected = { controller.toggleFontBold()?.let { fontBold = it } },
            onAlbumSelected = { attachmentPicker.launch("image/*") },
            onFileSelected = { attachmentPicker.launch("*/*") },
            onRemoveAttachment = { uri -> attachmentUris = attachmentUris - uri },
            onRemovePreloadedAttachment = { index ->
                preloadedAttachments = preloadedAttachments.filterIndexed { i, _ -> i != index }
            },
            onSendOptionsChanged = { sendOptions = it },
            onScheduleClick = { showSchedule = true },
            sendOptions = sendOptions,
            senderAddress = uiState.senderAddress,
        )
    }

    // Confirm turns scheduling on with the chosen time; clear turns it off and drops the time.
    // Both close the sheet.
    if (showSchedule) {
        MailSendScheduleBottomSheet(
            initialTimeMillis = sendOptions.scheduledAtMillis,
            onDismiss = { showSchedule = false },
            onConfirm = {
                sendOptions = sendOptions.copy(schedule = true, scheduledAtMillis = it)
                showSchedule = false
            },
            onClearScheduled = {
                sendOptions = sendOptions.copy(schedule = false, scheduledAtMillis = null)
                showSchedule = false
            },
        )
    }
    if (showSignatures) {
        CommonBottomSheet(onDismiss = { showSignatures = false }) {
            Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                // Loading wins over an error, and an error wins over the list. An empty list with
                // no error shows an empty sheet.
                when {
                    isLoadingSignatures -> Text("...", modifier = Modifier.padding(16.dp))
                    signatureLoadError -> Text(
                        text = LanguageManager.text("common.retry"),
                        modifier = Modifier.fillMaxWidth().clickable(onClick = onRetryLoadSignatures).padding(16.dp),
                        color = colorResource(R.color.c_2563eb),
                    )
                    else -> signatures.forEach { signature ->
                        Text(
                            text = signature.signatureName.orEmpty(),
                            modifier = Modifier.fillMaxWidth().clickable {
                                // A null signature body appends "". The sheet closes after any
                                // pick.
                                controller.appendSignature(signature.signatureContent.orEmpty())
                                showSignatures = false
                            }.padding(16.dp),
                            color = colorResource(R.color.c_1f2937),
                            fontSize = 16.sp,
                        )
                    }
                }
            }
        }
    }
}

/** One labelled single-line field; a non-null onPick shows the contact-picker button. */
@Composable
private fun MailSendLine(labelKey: String, value: String, onValueChange: (String) -> Unit, onPick: (() -> Unit)?) {
    // The label, the single-line field and the optional picker button share one row; a divider
    // follows under every line.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = LanguageManager.text(labelKey),
            color = colorResource(R.color.c_6b7280),
            fontSize = 16.sp,
        )
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            textStyle = TextStyle(color = colorResource(R.color.c_1f2937), fontSize = 16.sp),
            modifier = Modifier.weight(1f).padding(start = 8.dp),
        )
        if (onPick != null) {
            AssetImage(
                imageName = "navi_add_contact.png",
                contentDescription = LanguageManager.text(labelKey),
                modifier = Modifier.size(24.dp).clickable(onClick = onPick),
            )
        }
    }
    HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = colorResource(R.color.c_edeff2))
}

/** Reads a picked file fully; an unreadable URI is left out. */
private fun readAttachment(context: Context, uriString: String, inlineToken: String?): MailSendAttachment? = runCatching {
    // Any exception from parsing, querying or reading is caught by runCatching and turns into
    // null.
    val uri = Uri.parse(uriString)
    val info = queryAttachmentInfo(context, uri)
    // A null stream returns null from readAttachment itself, since runCatching is inline.
    // Otherwise the whole file is read into memory.
    val data = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
    MailSendAttachment(info.name, info.mimeType, data, inlineToken)
}.getOrNull()
