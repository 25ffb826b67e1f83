/*
 * Recalls a mail from the Sent folder through the detail screen's More sheet and its confirm
 * action. It then checks the outcome on the server: the recipient's inbox copy is gone, and the
 * sender's copy has moved from Sent to Trash. It also checks that the activity finishes and that
 * the latest toast carries the recall success text.
 */
package com.zalvafen.androidexample.detail

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zalvafen.androidexample.HostedTest
import com.zalvafen.androidexample.common.LanguageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

// Phone size: the More sheet's last rows lie below a smaller window.
@Config(qualifiers = "w360dp-h800dp")
class MailRecallTest : HostedTest() {
    @Test
    fun recallASentMailRemovesTheRecipientsCopyAndMovesItToTrash() {
        login()
        val sent = mime("Wrong numbers", "Please ignore", from = BOB, to = CAROL)
        sent.putInto("Sent")
        // The same message is also put into the recipient's inbox, so the recall has a copy there
        // to remove.
        sent.putInto("INBOX", CAROL)
        val activity = openMail("Wrong numbers", "Sent")
        // The More sheet is used only once the body HTML is set.
        settle { activity.state.documentHtml != null }

        compose.onNodeWithText(LanguageManager.text("mail.detail.more")).performClick()
        compose.onNodeWithText(LanguageManager.text("mail.detail.recall")).performClick()
        compose.onNodeWithText(LanguageManager.text("mail.detail.recall_confirm_action")).performClick()

        // All three outcomes go into one condition, so the wait ends only when the move and the
        // finish have both happened.
        settle { messages("Sent").isEmpty() && messages("Trash").isNotEmpty() && activity.isFinishing }
        assertEquals(LanguageManager.text("mail.detail.recall_success"), ShadowToast.getTextOfLatestToast())
        assertTrue(messages("INBOX", CAROL).isEmpty())
        assertEquals("Wrong numbers", messages("Trash").single().mimeMessage.subject)
    }
}
