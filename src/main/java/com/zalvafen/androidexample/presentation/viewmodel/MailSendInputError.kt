/*
 * Enumerates three error kinds tied to send input, one constant per kind.
 */
package com.zalvafen.androidexample.presentation.viewmodel

enum class MailSendInputError {
    MISSING_RECIPIENT,
    MISSING_BODY_OR_ATTACHMENT,
    RECIPIENT_COUNT_LIMIT
}
