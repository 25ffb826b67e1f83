/*
 * Describes one mail attachment part; remoteUrl stays null unless it is given.
 */
package com.zalvafen.androidexample.data.mailcore

data class MailAttachmentMetadata(
    val fileName: String,
    val partId: String,
    val encoding: Int,
    val mimeType: String,
    val decodedSize: Long,
    val remoteUrl: String? = null
)
