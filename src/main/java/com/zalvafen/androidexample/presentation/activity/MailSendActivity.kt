/*
 * Runs the mail compose screen for new mail, draft edits, failed-mail edits, replies and forwards,
 * choosing among them by the intent extras read in onCreate. The Compose UI reads state from two
 * view models and from the contact directory repository, then hands user actions back to
 * MailSendViewModel. In reply or forward mode, send and save do nothing until the reply/forward
 * view model has loaded a context, so loading must finish first. MailSendEffects reacts to
 * one-shot state values by showing toasts and finishing, then calls the view model's handled
 * methods so each value is acted on only once.
 */
package com.zalvafen.androidexample.presentation.activity

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.widget.Toast
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.livedata.observeAsState
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.data.business.BusinessComponent
import com.zalvafen.androidexample.presentation.base.BaseComposeActivity
import com.zalvafen.androidexample.presentation.page.contacts.ContactDirectoryUiState
import com.zalvafen.androidexample.presentation.page.contacts.toContactDirectoryUiState
import com.zalvafen.androidexample.presentation.page.mailsend.MailSendContact
import com.zalvafen.androidexample.presentation.page.mailsend.MailSendDepartment
import com.zalvafen.androidexample.presentation.page.mailsend.MailSendPage
import com.zalvafen.androidexample.presentation.viewmodel.MailReplyForwardMode
import com.zalvafen.androidexample.presentation.viewmodel.MailReplyForwardUiState
import com.zalvafen.androidexample.presentation.viewmodel.MailReplyForwardViewModel
import com.zalvafen.androidexample.presentation.viewmodel.MailSendEditInput
import com.zalvafen.androidexample.presentation.viewmodel.MailSendInput
import com.zalvafen.androidexample.presentation.viewmodel.MailSendInputError
import com.zalvafen.androidexample.presentation.viewmodel.MailSendUiState
import com.zalvafen.androidexample.presentation.viewmodel.MailSendViewModel

class MailSendActivity : BaseComposeActivity() {

    private val viewModel: MailSendViewModel by viewModels()
    private val replyForwardViewModel: MailReplyForwardViewModel by viewModels()
    /**
     * Null means plain compose; it is set once in onCreate and read by the send, save, title and
     * prefill helpers.
     */
    private var replyForwardMode: MailReplyForwardMode? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // valueOf throws on an unknown name, and runCatching turns that into null, so a bad extra
        // falls back to plain compose.
        replyForwardMode = intent.getStringExtra(EXTRA_REPLY_FORWARD_MODE)
            ?.let { runCatching { MailReplyForwardMode.valueOf(it) }.getOrNull() }
        // A missing extra yields the default -1, and the positive-only filter maps it, or 0, to
        // null.
        val editMessageUid = intent.getLongExtra(EXTRA_EDIT_MESSAGE_UID, -1L).takeIf { it > 0L }
        val failedMailId = intent.getStringExtra(EXTRA_FAILED_MAIL_ID)?.takeIf { it.isNotBlank() }
        val initialToRecipient = intent.getStringExtra(EXTRA_INITIAL_TO_RECIPIENT)
            ?.takeIf { it.isNotBlank() }
        // Unlike the other extras this is not filtered; it is only used when a reply or forward
        // mode was parsed.
        val sourceMessageUid = intent.getLongExtra(EXTRA_SOURCE_MESSAGE_UID, -1L)
        setAppContent {
            MaterialTheme {
                val uiState by viewModel.uiState.observeAsState(MailSendUiState())
                val replyForwardState by replyForwardViewModel.uiState.observeAsState(
                    MailReplyForwardUiState()
                )
                val directoryRepository = BusinessComponent.directoryRepository
                val directoryData by directoryRepository.data.collectAsState()
                // Keyed on directoryData, so the mapping reruns only when the repository emits new
                // data; null data gives an empty directory state.
                val directory = remember(directoryData) {
                    directoryData?.toContactDirectoryUiState() ?: ContactDirectoryUiState()
                }
                // Keyed on Unit, so the cached directory load starts once when this composition
                // first runs, not on every recomposition.
                LaunchedEffect(Unit) {
                    directoryRepository.loadCached()
                }
                MailSendEffects(uiState = uiState, replyForwardErrorMessage = replyForwardState.errorMessage)
                MailSendPage(
                    uiState = uiState,
                    onBackClick = ::finish,
                    onSendClick = { input ->
                        if (hasUsableNetwork()) {
                            // Connectivity is checked at click time; without a validated internet
                            // network only a toast is shown and nothing reaches the view model.
                            sendMail(input, replyForwardState)
                        } else {
                            Toast.makeText(
                                this,
                                LanguageManager.text("network_error"),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    },
                    onSaveDraftClick = { input ->
                        saveMailDraft(input, replyForwardState)
                    },
                    onAutoSaveDraft = { input ->
                        autoSaveMailDraft(input, replyForwardState)
                    },
                    prefillInput = replyForwardState.toPrefillInput(replyForwardMode),
                    prefillKey = replyForwardState.prefillKey(replyForwardMode),
                    initialToRecipient = initialToRecipient,
                    requiredRecipient = replyForwardState.requiredRecipient
                        .takeIf { it.isNotBlank() },
                    replyForwardQuoteHeader = replyForwardState.quoteHeader,
                    replyForwardQuotedHtml = replyForwardState.quotedHtml,
                    replyForwardQuotedText = replyForwardState.quotedText,
                    replyForwardOriginalAttachments = replyForwardState.context
                        ?.takeIf { replyForwardMode == MailReplyForwardMode.FORWARD }
                        ?.originalAttachments
                        .orEmpty(),
                    replyForwardLoading = replyForwardState.isLoading,
                    replyForwardContextReady = replyForwardMode == null ||
                        (replyForwardState.context != null && (
                            replyForwardMode == MailReplyForwardMode.FORWARD ||
                                !replyForwardState.requiredRecipient.isNullOrBlank()
                            )),
                    title = titleKey(editMessageUid, failedMailId),
                    contactList = directory.allContacts.map { contact ->
                        MailSendContact(
                            name = contact.displayName(),
                            email = contact.displayEmail(),
                            avatarColorRes = contact.avatarColorRes
                        )
                    },
                    departments = directory.departments.map { department ->
                        MailSendDepartment(
                            department.displayName(),
                            department.path,
                            department.email
                        )
                    },
                    signatures = uiState.signatures,
                    isLoadingSignatures = uiState.isLoadingSignatures,
                    signatureLoadError = uiState.signatureLoadError,
                    onRetryLoadSignatures = viewModel::loadSignatures
                )
            }
        }
        // Called after setAppContent; results arrive through the LiveData observed above, which
        // triggers recomposition.
        viewModel.initializeCompose(editMessageUid, failedMailId)
        replyForwardMode?.let {
            replyForwardViewModel.load(it, sourceMessageUid)
        }
    }

    @Composable
    private fun MailSendEffects(uiState: MailSendUiState, replyForwardErrorMessage: String?) {
        // Finishes as soon as sending starts, without waiting for a result.
        LaunchedEffect(uiState.isSending) {
            if (uiState.isSending) {
                finish()
            }
        }
        // A scheduled send shows its message, closes the screen, then clears the result state.
        LaunchedEffect(uiState.scheduledSuccessMessage) {
            uiState.scheduledSuccessMessage?.let { message ->
                Toast.makeText(this@MailSendActivity, message, Toast.LENGTH_LONG).show()
                finish()
                viewModel.onSendResultHandled()
            }
        }
        // Keyed on both values and skipped when a scheduled message exists, so a scheduled send is
        // not finished and cleared twice by this and the effect above.
        LaunchedEffect(uiState.sendSucceeded, uiState.scheduledSuccessMessage) {
            if (uiState.sendSucceeded && uiState.scheduledSuccessMessage == null) {
                finish()
                viewModel.onSendResultHandled()
            }
        }
        // Validation errors map to localized keys and only show a toast; the screen stays open so
        // the user can correct the input.
        LaunchedEffect(uiState.inputError) {
            uiState.inputError?.let { error ->
                val key = when (error) {
                    MailSendInputError.MISSING_RECIPIENT -> "mail.compose.no_recipients"
                    MailSendInputError.MISSING_BODY_OR_ATTACHMENT -> "mail.compose.no_body_or_attachment"
                    MailSendInputError.RECIPIENT_COUNT_LIMIT -> "mail.compose.recipient_count_limit"
                }
                Toast.makeText(this@MailSendActivity, LanguageManager.text(key), Toast.LENGTH_LONG).show()
                viewModel.onSendResultHandled()
            }
        }
        LaunchedEffect(uiState.errorMessage) {
            uiState.errorMessage?.let { message ->
                Toast.makeText(this@MailSendActivity, message, Toast.LENGTH_LONG).show()
                viewModel.onSendResultHandled()
            }
        }
        // A saved draft closes the screen; unlike the send results, no handled call follows.
        LaunchedEffect(uiState.draftSaved) {
            if (uiState.draftSaved) {
                finish()
            }
        }
        LaunchedEffect(uiState.draftSaveError) {
            uiState.draftSaveError?.let { message ->
                Toast.makeText(this@MailSendActivity, message, Toast.LENGTH_LONG).show()
                viewModel.onDraftSaveResultHandled()
            }
        }
        // Reply/forward load errors are shown once and then cleared in that view model, not in
        // MailSendViewModel.
        LaunchedEffect(replyForwardErrorMessage) {
            replyForwardErrorMessage?.let { message ->
                Toast.makeText(this@MailSendActivity, message, Toast.LENGTH_LONG).show()
                replyForwardViewModel.onErrorHandled()
            }
        }
    }

    private fun sendMail(input: MailSendInput, replyForwardState: MailReplyForwardUiState) {
        // With no mode the context is null and sending goes ahead; with a mode but no loaded
        // context the method returns without sending.
        val context = if (replyForwardMode == null) null else replyForwardState.context ?: return
        viewModel.send(input, context)
    }

    /** 当前活动网络具备互联网能力且已通过验证时返回 true。 */
    private fun hasUsableNetwork(): Boolean {
        val connectivityManager = getSystemService(ConnectivityManager::class.java) ?: return false
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    private fun saveMailDraft(input: MailSendInput, replyForwardState: MailReplyForwardUiState) {
        // Same context rule as sendMail: in reply or forward mode a draft is not saved until the
        // context exists.
        val context = if (replyForwardMode == null) null else replyForwardState.context ?: return
        viewModel.saveDraft(input, context)
    }

    private fun autoSaveMailDraft(input: MailSendInput, replyForwardState: MailReplyForwardUiState) {
        val context = if (replyForwardMode == null) null else replyForwardState.context ?: return
        // Same as saveMailDraft but flagged as an automatic save.
        viewModel.saveDraft(input, context, autoSave = true)
    }

    /**
     * Order sets priority: a failed mail id wins over an edit uid, which wins over the reply or
     * forward mode; for example, having both ids gives the failed-mail title.
     */
    private fun titleKey(editMessageUid: Long?, failedMailId: String?): String = when {
        failedMailId != null -> "mail.failed.edit_title"
        editMessageUid != null -> "mail.compose.edit_draft_title"
        replyForwardMode == MailReplyForwardMode.REPLY || replyForwardMode == MailReplyForwardMode.REPLY_ALL -> {
            "mail.compose.reply_title"
        }
        replyForwardMode == MailReplyForwardMode.FORWARD -> "mail.compose.forward_title"
        else -> "mail.compose.title"
    }

    /**
     * Fills recipient, cc and subject from the loaded state; the third and fifth positional fields
     * are empty strings. No prefill without a mode or before the context loads.
     */
    private fun MailReplyForwardUiState.toPrefillInput(
        mode: MailReplyForwardMode?
    ): MailSendEditInput? =
        if (mode == null || context == null) {
            null
        } else {
            MailSendEditInput(
                recipient,
                cc,
                "",
                subject,
                ""
            )
        }

    private fun MailReplyForwardUiState.prefillKey(mode: MailReplyForwardMode?): String? {
        val input = toPrefillInput(mode) ?: return null
        val attachments = context?.originalAttachments.orEmpty()
            .joinToString(",") { "${it.fileName}:${it.data.size}" }
        return "${mode?.name}:$requiredRecipient:${input.to}:${input.cc}:${input.subject}:$attachments"
    }

    companion object {
        /**
         * These keys are shared by the intent factories below and the reads in onCreate.
         */
        const val EXTRA_REPLY_FORWARD_MODE = "reply_forward_mode"
        const val EXTRA_EDIT_MESSAGE_UID = "edit_message_uid"
        const val EXTRA_FAILED_MAIL_ID = "failed_mail_id"
        const val EXTRA_INITIAL_TO_RECIPIENT = "initial_to_recipient"
        const val EXTRA_SOURCE_MESSAGE_UID = "source_message_uid"

        /**
         * A null or blank recipient is not stored, so the screen opens with no initial recipient.
         */
        fun createComposeIntent(context: Context, recipient: String? = null): Intent =
            Intent(context, MailSendActivity::class.java).also { intent ->
                if (!recipient.isNullOrBlank()) {
                    intent.putExtra(EXTRA_INITIAL_TO_RECIPIENT, recipient)
                }
            }

        /**
         * The mode is stored by enum name so onCreate can parse it back with valueOf.
         */
        fun createReplyForwardIntent(
            context: Context,
            mode: MailReplyForwardMode,
            messageUid: Long
        ): Intent = Intent(context, MailSendActivity::class.java)
            .putExtra(EXTRA_REPLY_FORWARD_MODE, mode.name)
            .putExtra(EXTRA_SOURCE_MESSAGE_UID, messageUid)
    }
}
