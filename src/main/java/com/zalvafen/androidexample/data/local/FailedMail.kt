/*
 * Holds one mail's addresses, raw MIME bytes, error text and timestamps.
 */
package com.zalvafen.androidexample.data.local

data class FailedMail(
    val id: String,
    val accountEmail: String,
    val fromAddress: String,
    val recipients: List<String>,
    val toRecipients: String,
    val ccRecipients: String,
    val bccRecipients: String,
    val subject: String,
    val preview: String,
    val errorMessage: String,
    val mime: ByteArray,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
    val isRetrying: Boolean = false,
)
