/*
 * Exercises the mailbox list through MailListViewModel against mail put straight into GreenMail.
 * It covers the unread filter, a system folder and a custom folder created on the server before
 * login, and the starred view that merges flagged mail from every folder. Folder creation is
 * checked last: its name rules, then the new folder on the server and in the list. Folder switches
 * go through the view model and wait for the refresh to end, so each subject list is read from a
 * settled state.
 */
package com.zalvafen.androidexample.mailbox

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zalvafen.androidexample.common.LanguageManager
import jakarta.mail.Flags
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.Host

class MailboxFoldersTest : MailboxHosted() {
    private fun open(path: String) {
        // The folder object is taken from the loaded state, so first() throws if the path is not
        // in the list.
        list.selectFolder(state.folders.first { it.path == path })
        waitUntil { state.currentFolderPath == path && !state.isRefreshing }
    }

    private fun createFolder(name: String): String? {
        // The callback gives null on success, so the non-null sentinel tells no answer yet apart
        // from success.
        var result: String? = "pending"
        list.createFolder(name) { result = it }
        waitUntil { result != "pending" }
        return result
    }

    @Test
    fun foldersUnreadFilterStarredViewAndCreateFolder() {
        put("INBOX", "Starred inbox", flags = Flags(Flags.Flag.FLAGGED))
        put("INBOX", "Read one", flags = Flags(Flags.Flag.SEEN))
        put("INBOX", "Unread one")
        put("Sent", "Starred sent", flags = Flags(Flags.Flag.FLAGGED))
        val mail = Host.mail.greenMail()
        // Created in GreenMail directly, so the app first sees it when it loads the folders.
        mail.managers.imapHostManager.createMailbox(mail.managers.userManager.getUser(email), "Projects")
        put("Projects", "In projects")
        loginAndOpenMain()
        // Waits for the three INBOX mails, the folder the list opens on.
        waitUntil { state.rows.size == 3 }

        // Unread filter, from the tab bar.
        compose.onNodeWithText(LanguageManager.text("mail.list.filter.unread") + " (2)").performClick()
        waitUntil { state.isUnreadOnly }
        // Newest first: the unread mail was put after the flagged one.
        assertEquals(listOf("Unread one", "Starred inbox"), subjects)

        // Other system and custom folders.
        open("Sent")
        assertEquals(listOf("Starred sent"), subjects)
        open("Projects")
        assertEquals(listOf("In projects"), subjects)
        compose.onNodeWithText("In projects").assertExists()

        // The starred view shows the cached starred mail first, then gathers flagged mail of every
        // folder (both have uid 1) from the server, each mail once.
        open("__starred_mail_folder__")
        val fromCache = state.rows
        // A reference check: the wait ends when the server result replaces the cached row list,
        // even if the contents are equal.
        waitUntil { state.rows !== fromCache }
        // The sent mail was put last, so it comes first; the same uid in two folders still yields
        // two rows.
        assertEquals(listOf("Starred sent", "Starred inbox"), subjects)
        compose.onNodeWithText("Starred sent").assertExists()

        // Creating a folder: name checks, then the folder on the server and in the list.
        val tooLong = LanguageManager.text("mail.home.create_folder.invalid_length")
        assertEquals(tooLong, createFolder(" "))
        // A blank name and a 31-character name both fail the length rule, while 30 characters pass
        // below, so the limit is 30.
        assertEquals(tooLong, createFolder("x".repeat(31)))
        assertEquals(LanguageManager.text("mail.home.create_folder.forbidden_character"), createFolder("a:b"))
        // The existing folder is named with a capital letter, so the duplicate check ignores case.
        assertEquals(LanguageManager.text("mail.home.create_folder.duplicate"), createFolder("projects"))
        assertEquals(null, createFolder("x".repeat(30)))
        assertTrue(state.folders.any { it.path == "x".repeat(30) })
        // The new folder must exist in GreenMail too, not only in the app's list.
        assertTrue(mail.managers.imapHostManager.getFolder(mail.managers.userManager.getUser(email), "x".repeat(30)) != null)
    }
}
