/*
 * A department recipient with its display name, a path string and an email address.
 */
package com.zalvafen.androidexample.presentation.page.mailsend

data class MailSendDepartment(
    val name: String,
    val path: String,
    val email: String
)
