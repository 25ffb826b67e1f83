/*
 * Names the three paragraph styles passed to applyParagraphStyle on the editor.
 */
package com.zalvafen.androidexample.presentation.page.mailsend

enum class MailSendParagraphStyle {
    UNORDERED_LIST,
    CENTER,
    QUOTE,
}
