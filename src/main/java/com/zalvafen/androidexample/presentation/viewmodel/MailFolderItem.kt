package com.zalvafen.androidexample.presentation.viewmodel

/**
 * IMAP 文件夹项：路径、显示名和标志位。
 */
data class MailFolderItem(
    val path: String,
    val displayName: String,
    val flags: Int
)
