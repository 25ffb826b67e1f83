/*
 * Folder kinds for a mail detail, with Custom as the catch-all.
 */
package com.zalvafen.androidexample.presentation.page.maildetail

enum class MailDetailFolderType { Inbox, Starred, Drafts, Sent, Trash, Junk, Custom }
