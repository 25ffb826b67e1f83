/*
 * One pickable recipient. When no avatar color is given, the default color resource applies.
 */
package com.zalvafen.androidexample.presentation.page.mailsend

import androidx.annotation.ColorRes
import com.zalvafen.androidexample.R

data class MailSendContact(
    val name: String,
    val email: String,
    @ColorRes val avatarColorRes: Int = R.color.c_2563eb
)
