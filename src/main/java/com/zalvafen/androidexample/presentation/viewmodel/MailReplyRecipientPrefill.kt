/*
 * Module-internal holder for recipient values, each defaulting to an empty string.
 */
package com.zalvafen.androidexample.presentation.viewmodel

internal data class MailReplyRecipientPrefill(
    val requiredRecipient: String = "",
    val recipient: String = "",
    val cc: String = "",
)
