package com.zalvafen.androidexample.data.local

/**
 * File-private, so only code in this file can create or read it.
 */
private data class CachedBody(
    val htmlBody: String,
    val plainTextBody: String,
    val inlineAttachments: String,
    val attachments: String,
    val isFullDetail: Boolean,
)
