package com.zalvafen.androidexample.presentation.page.mailsend

import android.graphics.drawable.Drawable

/**
 * 签名 HTML 里等待加载的一张图片：source 是图片地址；placeholder 是真图加载完成前使用的占位 Drawable。
 */
private data class PendingSignatureImage(
    val source: String,
    val placeholder: Drawable,
)
