/*
 * Shared sentinel folder paths, exposed to Java through the MailListViewModelKt class.
 */
@file:JvmName("MailListViewModelKt")

package com.zalvafen.androidexample.presentation.viewmodel

const val MAIL_FOLDER_GROUP_PATH = "__my_folder_group__"

const val STARRED_MAIL_FOLDER_PATH = "__starred_mail_folder__"
