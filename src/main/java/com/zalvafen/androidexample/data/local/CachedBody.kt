package com.zalvafen.androidexample.data.local

/**
 * Internal to the module; only MailCacheStore creates or reads it.
 */
internal data class CachedBody(
    val htmlBody: String,
    val plainTextBody: String,
    val inlineAttachments: String,
    val attachments: String,
    val isFullDetail: Boolean,
)
