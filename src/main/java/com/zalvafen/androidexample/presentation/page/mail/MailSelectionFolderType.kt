/*
 * Three values, Default, Drafts and TrashOrJunk, for classifying a mail selection by folder.
 */
package com.zalvafen.androidexample.presentation.page.mail

enum class MailSelectionFolderType {
    Default,
    Drafts,
    TrashOrJunk,
}
