/*
 * Follows one draft through the compose screen: saved automatically after a quiet spell, replaced
 * when saved by hand, then reopened by UID and saved again. Each save is checked in alice's Drafts
 * folder on the mail host, where exactly one message with the subject must remain and its UID must
 * differ from the one before.
 */
package com.zalvafen.androidexample.send

import androidx.compose.ui.test.onNodeWithText
import com.zalvafen.androidexample.presentation.activity.MailSendActivity
import jakarta.mail.Flags
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DraftTest : SendTest() {
    private val me = "alice@mail.wmail.example"

    /**
     * Returns StoredMessage rather than Message so the tests can compare UIDs across saves.
     */
    private fun drafts(subject: String) = stored(me, "Drafts").filter { it.mimeMessage.subject == subject }

    @Test
    fun draftIsSavedAutomaticallyAndByHandThenEditedInPlaceOfTheOld() {
        login(me, "Alice@2024")
        var activity = compose()
        type(0, "bob@mail.wmail.example")
        type(3, "Offsite")
        body(activity, "First idea")
        // Still for 30 s: saved automatically, the screen stays open.
        compose.mainClock.advanceTimeBy(31_000)
        settle { drafts("Offsite").size == 1 }
        assertFalse(activity.isFinishing)
        val auto = drafts("Offsite").single()
        assertTrue(auto.mimeMessage.flags.contains(Flags.Flag.DRAFT))

        // Saved by hand: the automatic draft is replaced and the screen closes.
        body(activity, "Second idea")
        tap("mail.compose.save_draft")
        settle { activity.isFinishing }
        val saved = drafts("Offsite").single()
        // single() proves the automatic draft is gone, and the new UID shows the hand-saved draft
        // was stored as a new message.
        assertTrue(saved.uid != auto.uid && text(saved.mimeMessage).contains("Second idea"))

        // Editing the draft opens it in compose; saving puts the new draft in place of the old.
        activity = open(
            MailSendActivity::class.java,
            MailSendActivity.createComposeIntent(app).putExtra(MailSendActivity.EXTRA_EDIT_MESSAGE_UID, saved.uid)
        )
        // The reopened screen must show the subject and the recipient read back from the stored
        // draft.
        settle { shows("Offsite") && shows("bob@mail.wmail.example") }
        body(activity, "Final plan")
        tap("mail.compose.save_draft")
        settle { activity.isFinishing }
        val edited = drafts("Offsite").single()
        assertTrue(edited.uid != saved.uid)
        assertTrue(text(edited.mimeMessage).contains("Final plan"))
        // The recipient survives the edit unchanged, as the only address on the new draft.
        assertEquals("bob@mail.wmail.example", edited.mimeMessage.allRecipients.single().toString())
    }
}
