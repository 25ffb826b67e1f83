/*
 * Carries compose-form input: to, cc and bcc are each a single string, and every field after body
 * has a default, so callers need pass only recipients, subject and body.
 */
package com.zalvafen.androidexample.presentation.viewmodel

data class MailSendInput(
    val to: String,
    val cc: String,
    val bcc: String,
    val subject: String,
    val body: String,
    val htmlBody: String? = null,
    val signatureHtml: String? = null,
    val attachments: List<MailSendAttachment> = emptyList(),
    val inlineAttachments: List<MailSendAttachment> = emptyList(),
    val readReceipt: Boolean = false,
    val separateSend: Boolean = false,
    val scheduledAtMillis: Long? = null
)
