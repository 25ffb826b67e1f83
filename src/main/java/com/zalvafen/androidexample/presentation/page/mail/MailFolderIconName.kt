package com.zalvafen.androidexample.presentation.page.mail

import com.zalvafen.androidexample.presentation.viewmodel.MailFolderItem

/**
 * Asset name of a folder's icon from its IMAP folder flags; the selected state uses the "_sel"
 * image. Folders without a known flag get the custom folder icon.
 */
fun mailFolderIconName(folder: MailFolderItem, selected: Boolean): String {
    val flags = folder.flags
    val name = when {
        flags and 0x10 != 0 -> "inbox"
        flags and 0x40 != 0 -> "starred"
        flags and 0x200 != 0 -> "drafts"
        flags and 0x20 != 0 -> "sent"
        flags and 0x100 != 0 -> "trash"
        flags and 0x400 != 0 -> "junk"
        flags and 0x800 != 0 -> "important"
        flags and 0x1000 != 0 -> "archive"
        else -> "custom"
    }
    return if (selected) "mail_folder_${name}_sel.png" else "mail_folder_$name.png"
}
