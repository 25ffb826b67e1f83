/*
 * Holds one cached mail row and rebuilds an IMAPMessage from it through toImapMessage, which
 * copies the uid, sequence number, flags, size and selected header fields onto a new message.
 * Optional header parts are set only when the cached values are present.
 */
package com.zalvafen.androidexample.data.local

import com.zalvafen.Address
import com.zalvafen.IMAPMessage
import com.zalvafen.MessageHeader
import com.zalvafen.androidexample.data.mailcore.MailAttachmentMetadata
import java.util.Date

data class CachedMail(
    val accountKey: String,
    val folderPath: String,
    val uid: Long,
    val sequenceNumber: Long,
    val flags: Int,
    val originalFlags: Int,
    val customFlags: List<String> = emptyList(),
    val messageId: String,
    val senderName: String,
    val senderMailbox: String,
    val toRecipients: String,
    val ccRecipients: String,
    val bccRecipients: String,
    val subject: String,
    val dateMillis: Long?,
    val receivedDateMillis: Long?,
    val preview: String,
    val attachments: List<MailAttachmentMetadata>,
    val size: Long,
    val htmlBody: String = "",
    val plainTextBody: String = "",
    val isFullDetail: Boolean = false,
    val isReadReceiptHandled: Boolean = false,
    val readReceiptAddress: String = "",
) {
    /**
     * Computed on each access rather than stored, so names follow the order of attachments.
     */
    val attachmentNames: List<String>
        get() = attachments.map { it.fileName }

    /**
     * Builds a new message on each call; recipients, preview, bodies and the read-receipt handled
     * flag are not copied onto it.
     */
    fun toImapMessage(): IMAPMessage = IMAPMessage().also { message ->
        message.setUid(uid)
        message.setSequenceNumber(sequenceNumber)
        message.setFlags(flags)
        message.setOriginalFlags(originalFlags)
        message.setCustomFlags(customFlags)
        message.setSize(size)
        message.setHeader(
            MessageHeader().also { header ->
                header.setMessageID(messageId)
                header.setSubject(subject)
                // A blank mailbox leaves From unset even when senderName is filled, e.g. "Ann"
                // with "" gives no sender.
                if (senderMailbox.isNotBlank()) {
                    header.setFrom(Address.addressWithDisplayName(senderName, senderMailbox))
                }
                if (readReceiptAddress.isNotBlank()) {
                    header.setExtraHeader(READ_RECEIPT_HEADER, readReceiptAddress)
                }
                // Null timestamps leave the dates unset instead of producing epoch dates.
                dateMillis?.let { header.setDate(Date(it)) }
                receivedDateMillis?.let { header.setReceivedDate(Date(it)) }
            },
        )
    }

    companion object {
        private const val READ_RECEIPT_HEADER = "Disposition-Notification-To"
    }
}
