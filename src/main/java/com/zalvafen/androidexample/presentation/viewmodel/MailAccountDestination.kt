/*
 * Two possible destinations for a mail account: configuration or mailbox.
 */
package com.zalvafen.androidexample.presentation.viewmodel

enum class MailAccountDestination {
    CONFIGURATION,
    MAILBOX,
}
