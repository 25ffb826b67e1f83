/*
 * Takes one INBOX of 23 mails through the main list's whole life in a single test: first page,
 * paging on scroll, new mail arriving during IDLE, pull to refresh, the failed-send banner and a
 * restart served from the cache. Each step acts through the screen or the list view model and then
 * polls state, subjects or the server's flags until the expected value shows. The steps build on
 * each other: later counts add up the mails put by earlier steps.
 */
package com.zalvafen.androidexample.mailbox

import android.content.Intent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import com.zalvafen.Address
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.data.mailcore.FailedMailManager
import com.zalvafen.androidexample.data.mailcore.MailSessionManager
import com.zalvafen.androidexample.presentation.activity.MailDetailActivity
import com.zalvafen.androidexample.presentation.viewmodel.MailSendRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import jakarta.mail.Flags
import org.junit.Test
import org.robolectric.Robolectric
import stubs.Host

class MailboxListTest : MailboxHosted() {
    @Test
    fun listPagesRefreshesIdlesRestoresFromCacheAndShowsFailedBanner() {
        // Builds the subjects "Mail 01" through "Mail 23", so with newest first "Mail 23" heads
        // the list.
        put("INBOX", *Array(23) { "Mail %02d".format(it + 1) })
        loginAndOpenMain()

        // Folders and the first page, newest first.
        waitUntil { state.rows.size == 20 }
        assertTrue(state.folders.map { it.path }.containsAll(listOf("INBOX", "Sent", "Drafts", "Trash", "Junk")))
        assertEquals("Mail 23", subjects.first())
        assertTrue(state.canLoadMore)
        compose.onNodeWithText("Mail 23").assertExists()

        // Scrolling to the end loads the next page.
        waitUntil {
            // The swipe is repeated on each poll until the remaining 3 rows have loaded.
            compose.onNode(hasScrollToIndexAction()).performTouchInput { swipeUp() }
            state.rows.size == 23
        }
        assertEquals("Mail 01", subjects.last())

        // New mail arrives while IDLE runs, also after a mail was opened and closed; the unread
        // count follows.
        list.selectMessage(state.rows.first())
        val detail = Robolectric.buildActivity(MailDetailActivity::class.java, Intent(app, MailDetailActivity::class.java)).setup()
        waitUntil { serverFlags("INBOX", "Mail 23").contains(Flags.Flag.SEEN) }
        // The detail screen is closed before the next put, so this step checks that new mail still
        // arrives after a detail screen has come and gone.
        detail.pause().stop().destroy()
        put("INBOX", "Through idle")
        // 23 unread: the 22 original mails other than "Mail 23", plus "Through idle".
        waitUntil { "Through idle" in subjects && state.inboxUnreadCount == 23 }

        // Pull to refresh.
        put("INBOX", "After refresh")
        // Scrolls back to the top first, so the downward swipe pulls to refresh instead of
        // scrolling the list.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        compose.onNode(hasScrollToIndexAction()).performTouchInput { swipeDown() }
        waitUntil { subjects.first() == "After refresh" }

        // A failed send shows the banner with its count.
        val session = MailSessionManager.getInstance()
        // Stores one failed request straight in FailedMailManager with the reason "refused"; the
        // banner text is the localized template with {count} set to 1.
        FailedMailManager.saveFailedRequests(listOf(MailSendRequest(session.activeProvider,
            Address.addressWithMailbox(email), listOf(Address.addressWithMailbox("frank@partner.example")),
            "Subject: Lost\r\n\r\nBody".toByteArray())), "refused")
        val banner = LanguageManager.text("mail.home.delivery_failed.banner").replace("{count}", "1")
        waitUntil { compose.onAllNodesWithText(banner).fetchSemanticsNodes().size == 1 }

        // Next start with the mail server gone: rows come from the cache.
        main.pause().stop().destroy()
        Host.mail.close()
        openMain()
        // 25 = the 23 original mails + "Through idle" + "After refresh".
        assertEquals(25, subjects.size)
        assertEquals("After refresh", subjects.first())
        compose.onNodeWithText("After refresh").assertExists()
    }
}
