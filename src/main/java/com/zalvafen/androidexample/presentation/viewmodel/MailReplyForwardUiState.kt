/*
 * Immutable state for the reply or forward screen, where every field has a default, so an empty
 * instance needs no arguments.
 */
package com.zalvafen.androidexample.presentation.viewmodel

/**
 * Updates come from copy(), and equality compares all eleven fields, including the nullable
 * errorMessage and context.
 */
data class MailReplyForwardUiState(
    val senderAddress: String = "",
    val requiredRecipient: String = "",
    val recipient: String = "",
    val cc: String = "",
    val subject: String = "",
    val quoteHeader: String = "",
    val quotedHtml: String = "",
    val quotedText: String = "",
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val context: MailReplyForwardContext? = null,
)
