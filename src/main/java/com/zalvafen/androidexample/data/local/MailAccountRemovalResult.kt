/*
 * Reports removal, active-account change, and whether any accounts remain.
 */
package com.zalvafen.androidexample.data.local

data class MailAccountRemovalResult(
    val removed: Boolean,
    val activeAccountChanged: Boolean,
    val hasAccounts: Boolean,
)
