/*
 * Edited message fields, where scheduledAtMillis defaults to null and the other five are required.
 */
package com.zalvafen.androidexample.presentation.viewmodel

data class MailSendEditInput(
    val to: String,
    val cc: String,
    val bcc: String,
    val subject: String,
    val body: String,
    val scheduledAtMillis: Long? = null,
)
