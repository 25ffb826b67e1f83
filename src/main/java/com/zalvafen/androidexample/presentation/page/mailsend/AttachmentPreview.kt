/*
 * Pairs a nullable preview bitmap with a duration in milliseconds.
 */
package com.zalvafen.androidexample.presentation.page.mailsend

import androidx.compose.ui.graphics.ImageBitmap

data class AttachmentPreview(
    val bitmap: ImageBitmap?,
    val durationMs: Long
)
