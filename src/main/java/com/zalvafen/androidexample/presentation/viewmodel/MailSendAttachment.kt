/*
 * Holds one attachment's name, MIME type and raw bytes, plus an optional inline token.
 */
package com.zalvafen.androidexample.presentation.viewmodel

data class MailSendAttachment(
    val fileName: String,
    val mimeType: String,
    val data: ByteArray,
    val inlineToken: String? = null,
)
