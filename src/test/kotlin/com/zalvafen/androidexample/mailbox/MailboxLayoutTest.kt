/*
 * Checks how a tapped mailbox row opens on a narrow and on a wide screen, using the helpers
 * inherited from MailboxHosted. Both tests put one mail in INBOX, log in, wait until its subject
 * is in the list and click it. On the default configuration the click must start
 * MailDetailActivity and leave that mail as the session's selected message. On a 900dp-wide
 * configuration the mail must appear in a pane beside the list, and no activity may start.
 */
package com.zalvafen.androidexample.mailbox

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zalvafen.androidexample.data.mailcore.MailSessionManager
import com.zalvafen.androidexample.presentation.activity.MailDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

class MailboxLayoutTest : MailboxHosted() {
    @Test
    fun singlePaneRowTapOpensDetailActivity() {
        put("INBOX", "Compact mail")
        loginAndOpenMain()
        waitUntil { "Compact mail" in subjects }
        compose.onNodeWithText("Compact mail").performClick()
        val started = shadowOf(main.get()).nextStartedActivityForResult
        assertEquals(MailDetailActivity::class.java.name, started.intent.component!!.className)
        // The tapped mail must also be the shared session's selected message, checked through its
        // header subject.
        assertEquals("Compact mail", MailSessionManager.getInstance().selectedMessage!!.header()!!.subject())
    }

    @Test
    @Config(qualifiers = "w900dp-h600dp")
    fun twoPanesShowTheTappedMailBesideTheList() {
        put("INBOX", "Wide mail")
        loginAndOpenMain()
        waitUntil { "Wide mail" in subjects }
        compose.onNodeWithText("Wide mail").performClick()
        // The detail pane beside the list shows the mail (subject in both panes); no activity starts.
        waitUntil { compose.onAllNodesWithText("Wide mail").fetchSemanticsNodes().size >= 2 }
        // The body text appears only once the detail pane shows the mail's content, so the subject
        // alone is not enough to wait on.
        waitUntil { compose.onAllNodesWithText("Body of Wide mail", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Null here proves the tap stayed inside the main screen.
        assertNull(shadowOf(main.get()).nextStartedActivity)
    }
}
