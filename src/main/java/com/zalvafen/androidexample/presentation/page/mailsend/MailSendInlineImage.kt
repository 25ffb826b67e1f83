/*
 * Pairs a token string with an image URI kept as a string.
 */
package com.zalvafen.androidexample.presentation.page.mailsend

data class MailSendInlineImage(
    val token: String,
    val uriString: String,
)
