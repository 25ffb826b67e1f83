/*
 * Keeps failed outgoing mails for each account in FailedMailStore and mirrors one account's list
 * in the mails StateFlow. Every call that changes data writes to the store first and then calls
 * refresh for the affected account, which replaces the flow's whole value with that account's
 * stored list. saveFailedRequests and replaceFailedMail turn a MailSendRequest into a FailedMail
 * by parsing its MIME data for headers, a subject and a plain-text preview. retry rebuilds a
 * request from a stored mail, marks it as retrying and hands it to MailSendStatusManager. The
 * callback from that send deletes the entry on success or records the new error.
 */
package com.zalvafen.androidexample.data.mailcore

import com.zalvafen.Address
import com.zalvafen.MessageParser
import com.zalvafen.androidexample.common.MyApplication
import com.zalvafen.androidexample.data.local.FailedMail
import com.zalvafen.androidexample.data.local.FailedMailStore
import com.zalvafen.androidexample.presentation.viewmodel.MailSendRequest
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object FailedMailManager {
    private val mutableMails = MutableStateFlow<List<FailedMail>>(emptyList())
    val mails: StateFlow<List<FailedMail>> = mutableMails.asStateFlow()

    private val store: FailedMailStore
        get() = FailedMailStore.getInstance(MyApplication.getInstance())

    /**
     * The default argument is evaluated on each call, so calling with no argument reads the
     * session's current account at that moment.
     */
    fun refresh(accountEmail: String = MailSessionManager.getInstance().currentAccountEmail) {
        mutableMails.value = store.all(accountEmail)
    }

    fun find(id: String): FailedMail? = store.find(id)

    fun saveFailedRequests(
        requests: List<MailSendRequest>,
        errorMessage: String,
    ): Boolean {
        // Returns false for an empty list without touching the store or the flow.
        if (requests.isEmpty()) return false

        // Every mail in one batch shares this timestamp for both creation and update, and each
        // mail gets a fresh random UUID.
        val timestamp = System.currentTimeMillis()
        requests.forEach { request ->
            store.save(
                request.toFailedMail(
                    id = UUID.randomUUID().toString(),
                    errorMessage = errorMessage,
                    createdAtMillis = timestamp,
                    updatedAtMillis = timestamp,
                ),
            )
        }
        // Only the first request's account is refreshed, and a null email becomes "".
        refresh(accountEmail = requests.first().provider.emailAddress.orEmpty())
        return true
    }

    fun delete(id: String) {
        // The account is captured before the delete so that refresh can target it; an unknown id
        // yields "".
        val accountEmail = store.find(id)?.accountEmail.orEmpty()
        store.delete(id)
        refresh(accountEmail)
    }

    fun updateFailure(
        id: String,
        errorMessage: String,
    ) {
        val accountEmail = store.find(id)?.accountEmail.orEmpty()
        store.updateFailure(id, errorMessage)
        refresh(accountEmail)
    }

    fun replaceFailedMail(
        id: String,
        request: MailSendRequest,
        errorMessage: String,
    ) {
        // Does nothing when the id is not stored. Otherwise it reuses the id and the original
        // createdAtMillis, and only updatedAtMillis moves to now.
        val existing = store.find(id) ?: return
        val timestamp = System.currentTimeMillis()
        store.save(
            request.toFailedMail(
                id = id,
                errorMessage = errorMessage,
                createdAtMillis = existing.createdAtMillis,
                updatedAtMillis = timestamp,
            ),
        )
        refresh(existing.accountEmail)
    }

    // Only mails of the currently signed-in account can be resent.
    fun retry(mail: FailedMail): Boolean {
        val manager = MailSessionManager.getInstance()
        if (!mail.accountEmail.equals(manager.currentAccountEmail, ignoreCase = true)) return false

        val recipients = mail.recipients
            .map(Address::addressWithMailbox)
        // Returns false when no recipient is stored, before any state changes.
        if (recipients.isEmpty()) return false

        // The retrying flag is set and published before sending, so observers see it while the
        // attempt runs.
        store.setRetrying(mail.id, true)
        refresh(mail.accountEmail)

        // The provider comes from the active session, not from the stored mail, and the MIME bytes
        // are copied instead of sharing the stored array.
        val request = MailSendRequest(
            provider = manager.activeProvider,
            from = Address.addressWithRFC822String(mail.fromAddress),
            recipients = recipients,
            data = mail.mime.copyOf(),
        )
        // When the send reports back, success removes the entry and failure stores the error, or
        // "" when the error is null.
        val started = MailSendStatusManager.send(request, true, { success, errorMessage ->
            if (success) {
                delete(mail.id)
            } else {
                updateFailure(mail.id, errorMessage.orEmpty())
            }
        }, { _, _ -> })

        // If the send never started, the retrying flag is cleared and republished, and false is
        // returned.
        if (!started) {
            store.setRetrying(mail.id, false)
            refresh(mail.accountEmail)
        }
        return started
    }

    private fun MailSendRequest.toFailedMail(
        id: String,
        errorMessage: String,
        createdAtMillis: Long,
        updatedAtMillis: Long,
    ): FailedMail {
        // A parse failure becomes null. The to, cc and bcc texts are then built from empty lists,
        // the subject becomes "", and the renderer receives null.
        val parser = runCatching { MessageParser.messageParserWithData(data) }.getOrNull()
        val header = parser?.header()
        val accountEmail = provider.emailAddress.orEmpty()
        val defaultFrom = from.RFC822String().orEmpty()
        val recipientValues = recipients
            .mapNotNull(Address::mailbox)
            .map(String::trim)
            .filter(String::isNotBlank)
        val toText = Address.RFC822StringForAddresses(header?.to().orEmpty())
        val ccText = Address.RFC822StringForAddresses(header?.cc().orEmpty())
        val bccText = Address.RFC822StringForAddresses(header?.bcc().orEmpty())
        // A non-blank extracted subject wins. Otherwise the raw subject is used, or "" without a
        // header.
        val subject = header?.extractedSubject()?.takeIf(String::isNotBlank) ?: header?.subject().orEmpty()
        val body = MailBodyRenderer.renderPlainTextBody(parser)

        // The MIME bytes are copied, so the stored record does not share an array with the
        // request.
        return FailedMail(
            id = id,
            accountEmail = accountEmail,
            fromAddress = defaultFrom,
            recipients = recipientValues,
            toRecipients = toText,
            ccRecipients = ccText,
            bccRecipients = bccText,
            subject = subject,
            preview = body,
            errorMessage = errorMessage,
            mime = data.copyOf(),
            createdAtMillis = createdAtMillis,
            updatedAtMillis = updatedAtMillis,
        )
    }
}
