/*
 * Two constants choose between a contacts tab and a mail tab.
 */
package com.zalvafen.androidexample.presentation.page.mailsearch

enum class MailSearchTab {
    CONTACTS,
    MAIL
}
