/*
 * Covers marking, starring, moving and deleting selected mail, first through the screen's
 * selection mode and bottom sheet, then through the list view model's methods. After each action
 * it reads the flags or subjects stored on the mail server instead of trusting the list state
 * alone. INBOX, Trash and Junk are seeded before login, so the move and delete steps start from
 * known contents.
 */
package com.zalvafen.androidexample.mailbox

import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.zalvafen.androidexample.common.LanguageManager
import jakarta.mail.Flags
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MailboxSelectionTest : MailboxHosted() {
    /**
     * Keeps the rows whose header subject is one of the given ones; a row without a header gives a
     * null subject and is never kept.
     */
    private fun rows(vararg subjects: String) = state.rows.filter { it.message.header()?.subject() in subjects }

    /**
     * Runs an action that reports through a Boolean callback, waits until the callback has been
     * called and requires it to report true. The result starts as null so the wait can tell "not
     * called yet" apart from false.
     */
    private fun done(action: ((Boolean) -> Unit) -> Unit) {
        var result: Boolean? = null
        action { result = it }
        waitUntil { result != null }
        assertEquals(true, result)
    }

    private fun seen(folder: String, subject: String) = serverFlags(folder, subject).contains(Flags.Flag.SEEN)

    @Test
    fun markStarMoveAndDeleteSelectedMail() {
        put("INBOX", "Alpha", "Beta", "Gamma", "Delta")
        put("Trash", "Old trash")
        put("Junk", "Spam one")
        loginAndOpenMain()
        waitUntil { state.rows.size == 4 }

        // On the screen: long press starts the selection, a tap adds a row, the sheet marks read.
        compose.onNodeWithText("Delta").performTouchInput { longClick() }
        compose.onNodeWithText("Gamma").performClick()
        compose.onNodeWithText(LanguageManager.text("mail.home.mark")).performClick()
        compose.onNodeWithText(LanguageManager.text("mail.home.mark.read")).performClick()
        waitUntil { seen("INBOX", "Delta") && seen("INBOX", "Gamma") }
        // Alpha still unread proves that only the two selected rows were marked.
        assertFalse(seen("INBOX", "Alpha"))

        done { list.markSelectedMessages(rows("Delta"), read = false, onCompleted = it) }
        assertFalse(seen("INBOX", "Delta"))
        done { list.markSelectedMessages(rows("Gamma"), starred = true, onCompleted = it) }
        assertTrue(serverFlags("INBOX", "Gamma").contains(Flags.Flag.FLAGGED))

        // This call takes no callback, so the server flags are polled instead; Gamma is left out
        // because it was already read from the sheet step.
        list.markAllMessagesAsRead()
        waitUntil { listOf("Alpha", "Beta", "Delta").all { seen("INBOX", it) } }

        // Move to Junk, delete to Trash.
        done { list.moveMessages(rows("Delta"), "Junk", it) }
        done { list.deleteMessages(rows("Gamma"), it) }
        // On the server, moved or deleted mail follows the mail the target folder already held.
        assertEquals(listOf("Alpha", "Beta"), serverSubjects("INBOX"))
        assertEquals(listOf("Spam one", "Delta"), serverSubjects("Junk"))
        assertEquals(listOf("Old trash", "Gamma"), serverSubjects("Trash"))
        // The list shows newest first, so what is left in INBOX reads Beta, then Alpha.
        waitUntil { subjects == listOf("Beta", "Alpha") }

        // In Trash and Junk, delete flags and expunges.
        for (folder in listOf("Trash", "Junk")) {
            // Each of these folders now holds two mails, its seeded one and the one moved or
            // deleted into it.
            list.selectFolder(state.folders.first { it.path == folder })
            waitUntil { state.currentFolderPath == folder && state.rows.size == 2 }
            done { list.deleteMessages(state.rows, it) }
            assertEquals(emptyList<String>(), serverSubjects(folder))
        }
    }
}
