/*
 * Checks reply, reply-all and forward of one mail delivered straight into alice's INBOX on the
 * mail host. answer plays each case as the app does: it finds the "Budget" row in a
 * MailListViewModel, selects it, opens MailSendActivity with the reply/forward intent for the
 * row's UID, writes a body and sends. It returns the newest message in alice's Sent folder. The
 * test then compares recipients, the In-Reply-To header, the quoted text and the attachment
 * references with the original.
 */
package com.zalvafen.androidexample.send

import com.icegreen.greenmail.util.GreenMailUtil
import com.zalvafen.androidexample.data.mailcore.MailSendStatus
import com.zalvafen.androidexample.data.mailcore.MailSendStatusManager
import com.zalvafen.androidexample.presentation.activity.MailSendActivity
import androidx.lifecycle.ViewModelProvider
import com.zalvafen.androidexample.presentation.viewmodel.MailListViewModel
import com.zalvafen.androidexample.presentation.viewmodel.MailReplyForwardViewModel
import com.zalvafen.androidexample.presentation.viewmodel.MailReplyForwardMode
import jakarta.mail.Message
import jakarta.mail.Session
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.Host

class ReplyForwardTest : SendTest() {
    private val me = "alice@mail.wmail.example"

    /**
     * lazy delays creating the view model and loading the mailbox until answer first uses it,
     * which happens after login.
     */
    private val list by lazy { MailListViewModel().apply { loadMailboxIfNeeded() } }

    /** Opens the mail from the mailbox list, as a tap on its row does, then reply/forward from it. */
    private fun answer(mode: MailReplyForwardMode, subject: String, body: String): Message {
        // Polls for up to 30 s until the loaded rows include the delivered mail.
        settle(30_000) { list.uiState.value?.rows.orEmpty().any { it.message.header()?.subject() == "Budget" } }
        val row = list.uiState.value!!.rows.first { it.message.header()?.subject() == "Budget" }
        // Selecting the row before opening the screen mirrors what a tap on the row does first.
        list.selectMessage(row)
        val activity = open(MailSendActivity::class.java, MailSendActivity.createReplyForwardIntent(app, mode, row.message.uid()))
        settle { shows(subject) }
        if (mode == MailReplyForwardMode.FORWARD) {
            // The original's attachments are fetched after the screen opens.
            val source = ViewModelProvider(activity)[MailReplyForwardViewModel::class.java]
            // Waits until the original's attachments have been fetched, so the forward is sent
            // only once they are known.
            settle { source.uiState.value?.context?.originalAttachments.orEmpty().isNotEmpty() }
            type(0, "dave@mail.wmail.example")
        }
        body(activity, body)
        MailSendStatusManager.clearStatus()
        tap("mail.compose.send")
        settle(60_000) { MailSendStatusManager.status.value == MailSendStatus.Success }
        // Each call sends exactly one mail, so the last message in Sent is the one just sent.
        return folder(me, "Sent").last()
    }

    @Test
    fun replyReplyAllAndForwardOfADeliveredMail() {
        // To alice and carol, Cc dave, with a text part and a CSV attachment named budget.csv.
        val original = MimeMessage(null as Session?).apply {
            setFrom(InternetAddress("bob@mail.wmail.example"))
            setRecipients(Message.RecipientType.TO, "alice@mail.wmail.example, carol@mail.corp-mail.example")
            setRecipients(Message.RecipientType.CC, "dave@mail.wmail.example")
            subject = "Budget"
            setContent(MimeMultipart().apply {
                addBodyPart(MimeBodyPart().apply { setText("Numbers attached") })
                addBodyPart(MimeBodyPart().apply { setContent("q1;q2", "text/csv"); fileName = "budget.csv" })
            })
        }
        Host.mail.greenMail().managers.userManager.getUserByEmail(me).deliver(original)
        // The Message-ID is read back from the stored copy, since the reply's In-Reply-To must
        // quote that exact value.
        val messageId = folder(me, "INBOX").single { it.subject == "Budget" }.getHeader("Message-ID").single()
        login(me, "Alice@2024")

        val reply = answer(MailReplyForwardMode.REPLY, "Re: Budget", "Looks fine")
        // A plain reply goes only to the original sender.
        assertEquals(listOf("bob@mail.wmail.example"), reply.allRecipients.map { it.toString() })
        assertEquals(messageId, reply.getHeader("In-Reply-To").single())
        // The reply quotes the original's text.
        assertTrue(GreenMailUtil.getWholeMessage(reply).contains("Numbers attached"))

        // Reply-all reaches the sender and the other To and Cc addresses; alice herself is not in
        // the expected set.
        val replyAll = answer(MailReplyForwardMode.REPLY_ALL, "Re: Budget", "Agreed")
        assertEquals(
            setOf("bob@mail.wmail.example", "carol@mail.corp-mail.example", "dave@mail.wmail.example"),
            replyAll.allRecipients.map { it.toString() }.toSet()
        )

        val forward = answer(MailReplyForwardMode.FORWARD, "Fwd: Budget", "For you")
        // The forward goes only to the address typed in To.
        assertEquals(listOf("dave@mail.wmail.example"), forward.allRecipients.map { it.toString() })
        // The original's attachment travels as a link in this header, found by its file name.
        assertTrue(forward.getHeader("X-WMail-Attachments").single().contains("budget.csv"))
        assertTrue(folder("dave@mail.wmail.example", "INBOX").any { it.subject == "Fwd: Budget" })
    }
}
