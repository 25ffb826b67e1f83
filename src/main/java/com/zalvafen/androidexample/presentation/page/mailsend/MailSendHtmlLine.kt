/*
 * Holds one line's text plus its list, quote and centering flags.
 */
package com.zalvafen.androidexample.presentation.page.mailsend

internal data class MailSendHtmlLine(
    val content: String,
    val isList: Boolean,
    val isQuote: Boolean,
    val isCenterAligned: Boolean,
)
