/*
 * Checks the detail screen's mail actions end to end. Each action is called on the Activity's view
 * models, and the test then waits until both the GreenMail flags or folders and the Activity's
 * result intent show the change. Opening a newly appended mail marks it read first, so toggling
 * read clears SEEN.
 */
package com.zalvafen.androidexample.detail

import com.zalvafen.androidexample.HostedTest
import com.zalvafen.androidexample.presentation.activity.MailDetailActivity
import jakarta.mail.Flags
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MailActionsTest : HostedTest() {
    @Test
    fun toggleReadAndStarThenMoveIntoAFolderCreatedFromTheMoveSheet() {
        login()
        mime("Project kickoff", "Agenda").putInto("INBOX")
        val activity = openMail("Project kickoff")

        activity.viewModel.toggleSelectedMailRead()
        settle { !messages("INBOX").single().isSet(Flags.Flag.SEEN) }
        settle { activity.result?.getBooleanExtra(MailDetailActivity.RESULT_MESSAGE_READ, true) == false }

        activity.viewModel.toggleSelectedMailStarred()
        settle { messages("INBOX").single().isSet(Flags.Flag.FLAGGED) }
        settle { activity.result?.getBooleanExtra(MailDetailActivity.RESULT_MESSAGE_STARRED, false) == true }

        // The move sheet's "new folder" goes through the list's createFolder, then the mail moves there.
        var created: String? = "pending"
        activity.listViewModel.createFolder("Projects") { created = it }
        settle { created == null && activity.listViewModel.uiState.value!!.selectableFolders.any { it.path == "Projects" } }
        activity.viewModel.moveSelectedMailToFolder("Projects")
        settle { activity.isFinishing }
        assertTrue(messages("INBOX").isEmpty())
        assertEquals("Project kickoff", messages("Projects").single().mimeMessage.subject)
        assertTrue(activity.result!!.getBooleanExtra(MailDetailActivity.RESULT_MESSAGE_DELETED, false))
    }

    @Test
    fun deleteMovesToTrashAndDeletingInTrashRemovesForGood() {
        login()
        mime("Old invoice", "Paid").putInto("INBOX")
        val inInbox = openMail("Old invoice")
        inInbox.viewModel.deleteSelectedMail()
        settle { inInbox.isFinishing }
        assertTrue(messages("INBOX").none { it.mimeMessage.subject == "Old invoice" })
        assertEquals(1, messages("Trash").count { it.mimeMessage.subject == "Old invoice" })

        // Deleting from INBOX moved the mail to Trash. Opening it again selects the Trash folder
        // first, and deleting there must remove the mail entirely.
        val inTrash = openMail("Old invoice", "Trash")
        inTrash.viewModel.deleteSelectedMail()
        settle { inTrash.isFinishing }
        assertTrue(messages("Trash").none { it.mimeMessage.subject == "Old invoice" })
    }
}
