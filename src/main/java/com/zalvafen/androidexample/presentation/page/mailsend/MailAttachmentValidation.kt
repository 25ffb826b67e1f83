/*
 * Result of checking an attachment: Valid, or Invalid carrying an error key string.
 */
package com.zalvafen.androidexample.presentation.page.mailsend

sealed interface MailAttachmentValidation {

    data object Valid : MailAttachmentValidation

    data class Invalid(val errorKey: String) : MailAttachmentValidation
}
