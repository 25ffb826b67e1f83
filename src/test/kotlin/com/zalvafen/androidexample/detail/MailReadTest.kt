package com.zalvafen.androidexample.detail

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zalvafen.androidexample.HostedTest
import com.zalvafen.androidexample.common.LanguageManager
import jakarta.mail.Flags
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.Host

class MailReadTest : HostedTest() {
    @Test
    fun readAMailRetryAfterAFailureThenStepToTheNextAndBack() {
        login()
        mime("Older note", "first body, as its Content-Disposition: line says").apply { sentDate = Date(System.currentTimeMillis() - 3_600_000) }.putInto("INBOX")
        mime("Quarterly plan", "Plan <draft> & numbers").putInto("INBOX")
        // The server refuses the detail's connection at first: the page shows the error and Retry.
        val activity = openMail("Quarterly plan", settle = false) { Host.mail.addUser(BOB, "wrong") }
        settle { activity.state.errorMessage != null }
        Host.mail.addUser(BOB, "mbx-bob-1")
        compose.onNodeWithText(LanguageManager.text("common.retry")).performClick()

        settle { activity.webViewHtml()?.contains("Plan &lt;draft&gt; &amp; numbers") == true }
        settle { messages("INBOX").last().isSet(Flags.Flag.SEEN) }

        // Rows are newest first: the opened mail has a next one and no previous one.
        val (previous, next) = compose.onAllNodes(hasClickAction()).let { it[1] to it[2] }
        next.performClick()
        // A field name inside a longer one is no read-receipt field: the body is kept whole.
        settle { activity.webViewHtml()?.contains("first body, as its Content-Disposition: line says") == true }
        assertEquals("Older note", activity.viewModel.sessionManager.selectedMessage!!.header().subject())
        settle { messages("INBOX").first().isSet(Flags.Flag.SEEN) }
        previous.performClick()
        settle { activity.webViewHtml()?.contains("Plan &lt;draft&gt;") == true }
    }
}
