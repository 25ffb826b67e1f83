/*
 * Holds what a reply or forward needs from its source message: the mode, the message id, the
 * references, the quote parts and the original attachments. The quote parts default to empty.
 */
package com.zalvafen.androidexample.presentation.viewmodel

data class MailReplyForwardContext(
    val mode: MailReplyForwardMode,
    val sourceMessageId: String,
    val sourceReferences: List<String>,
    val quoteHeader: String = "",
    val quotedHtml: String = "",
    val quotedText: String = "",
    val originalAttachments: List<MailSendAttachment> = emptyList()
)
