/*
 * Describes a mail to send or schedule: sender name, recipients, subject, text or HTML body,
 * attachments and an optional scheduled date, serialized by Gson under keys equal to the property
 * names.
 */
package com.zalvafen.androidexample.data.business.scheduledmail

import com.google.gson.annotations.SerializedName

/**
 * Attachments can come two ways, as id strings in attachmentIds or as full ScheduledMailAttachment
 * entries, and both default to null. Recipient lists default to empty rather than null, so
 * ScheduledMailRequest() builds with no arguments.
 */
data class ScheduledMailRequest(
    @SerializedName("fromName") val fromName: String? = null,
    @SerializedName("requestReadReceipt") val requestReadReceipt: Boolean = false,
    @SerializedName("to") val to: List<String> = emptyList(),
    @SerializedName("cc") val cc: List<String> = emptyList(),
    @SerializedName("bcc") val bcc: List<String> = emptyList(),
    @SerializedName("sendSeparately") val sendSeparately: Boolean = false,
    @SerializedName("subject") val subject: String? = null,
    @SerializedName("textBody") val textBody: String? = null,
    @SerializedName("htmlBody") val htmlBody: String? = null,
    @SerializedName("attachmentIds") val attachmentIds: List<String>? = null,
    @SerializedName("attachments") val attachments: List<ScheduledMailAttachment>? = null,
    @SerializedName("scheduledDate") val scheduledDate: String? = null,
    @SerializedName("taskNo") val taskNo: String? = null,
    @SerializedName("clientRequestId") val clientRequestId: String? = null,
)
