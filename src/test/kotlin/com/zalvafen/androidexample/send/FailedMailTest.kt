/*
 * Builds three failed sends, then retries, deletes and edits them from MailFailedActivity.
 * failSend makes each send fail by giving the mailbox another password on the mail host before
 * tapping send, and restores the backend's password afterwards, so only that one send is refused.
 * After each action the test checks the outbox screen and the list held by FailedMailManager.
 */
package com.zalvafen.androidexample.send

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.data.mailcore.FailedMailManager
import com.zalvafen.androidexample.data.mailcore.MailSendStatus
import com.zalvafen.androidexample.data.mailcore.MailSendStatusManager
import com.zalvafen.androidexample.presentation.activity.MailFailedActivity
import com.zalvafen.androidexample.presentation.activity.MailSendActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.Host

class FailedMailTest : SendTest() {
    /** Sends from compose while the SMTP server is away, so the send fails. */
    private fun failSend(subject: String) {
        val activity = compose()
        type(0, "bob@mail.wmail.example")
        type(3, subject)
        body(activity, "Body of $subject")
        // Clears the status first, so the wait below sees this send's Failure and not the outcome
        // of an earlier send.
        MailSendStatusManager.clearStatus()
        // The mail server refuses the mailbox's login for this send.
        Host.mail.addUser("alice@mail.wmail.example", "changed")
        tap("mail.compose.send")
        settle(60_000) { MailSendStatusManager.status.value is MailSendStatus.Failure }
        // getValue throws if the backend has no such user, which would fail the test here.
        Host.mail.addUser("alice@mail.wmail.example", Host.backend.mailUsers().getValue("alice@mail.wmail.example"))
    }

    @Test
    fun failedMailsAreListedThenResentEditedOrDeleted() {
        login("alice@mail.wmail.example", "Alice@2024")
        failSend("Retry me")
        failSend("Edit me")
        failSend("Drop me")
        assertEquals(3, FailedMailManager.mails.value.size)

        val outbox = open(MailFailedActivity::class.java, Intent(app, MailFailedActivity::class.java))
        settle { shows("Retry me") && shows("Edit me") && shows("Drop me") }

        // A row is selected first; the retry, delete and edit actions then act on that row.
        compose.onNodeWithText("Retry me").performClick()
        tap("mail.failed.retry")
        // The retry can succeed because failSend restored the password; the row then leaves the
        // list.
        settle(60_000) { folder("bob@mail.wmail.example", "INBOX").any { it.subject == "Retry me" } }
        settle { !shows("Retry me") }

        compose.onNodeWithText("Drop me").performClick()
        tap("mail.failed.delete")
        settle { !shows("Drop me") }
        // After the retry and the delete only "Edit me" is still stored as failed.
        assertEquals(listOf("Edit me"), FailedMailManager.mails.value.map { it.subject })

        compose.onNodeWithText("Edit me").performClick()
        tap("mail.failed.edit")
        follow(MailSendActivity::class.java)
        // The edit opens compose under the edit title with the failed mail's recipient filled in.
        settle { shows(LanguageManager.text("mail.failed.edit_title")) && shows("bob@mail.wmail.example") }
    }
}
