/*
 * Chooses which address line a recipient goes to: To, Cc or Bcc.
 */
package com.zalvafen.androidexample.presentation.page.mailsend

enum class MailRecipientField {
    TO,
    CC,
    BCC
}
