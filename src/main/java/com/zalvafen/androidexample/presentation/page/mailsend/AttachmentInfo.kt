/*
 * Holds one attachment's content Uri with its display name, byte size, kind and MIME type.
 */
package com.zalvafen.androidexample.presentation.page.mailsend

import android.net.Uri

data class AttachmentInfo(
    val uri: Uri,
    val name: String,
    val sizeBytes: Long,
    val kind: AttachmentKind,
    val mimeType: String
)
