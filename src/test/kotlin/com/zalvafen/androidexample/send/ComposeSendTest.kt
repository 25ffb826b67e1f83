/*
 * Tests sending from the compose screen against the test mail host, through the SendTest helpers.
 * One test fills the form by hand, picks a signature and attaches a file, then follows the mail
 * into the recipient's INBOX and the sender's Sent folder. Another hands a form straight to
 * MailSendViewModel to see where the signature lands when the mail has only an attachment. The
 * last walks through the checks that stop a send, each reported as a toast. The first argument of
 * type is a field index: 0 is To, 3 is Subject.
 */
package com.zalvafen.androidexample.send

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.data.mailcore.MailSendStatus
import com.zalvafen.androidexample.data.mailcore.MailSendStatusManager
import com.zalvafen.androidexample.presentation.viewmodel.MailSendAttachment
import com.zalvafen.androidexample.presentation.viewmodel.MailSendInput
import com.zalvafen.androidexample.presentation.viewmodel.MailSendViewModel
import jakarta.mail.Multipart
import jakarta.mail.Part
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ComposeSendTest : SendTest() {
    @Test
    fun composedMailWithSignatureAndAttachmentIsSentAndCopiedToSent() {
        login("alice@mail.wmail.example", "Alice@2024")
        val activity = compose()
        type(0, "bob@mail.wmail.example")
        type(3, "Quarterly plan")
        body(activity, "Hello Bob")
        // Lets Compose settle after the body was set, before the format panel is opened.
        compose.waitForIdle()
        // Signature from rest/accountsettings/signature/list, through the inline panel.
        tapIcon("mail.compose.format.inline_title")
        tap("mail.compose.format.media.sign")
        // "Formal" shows only once the signature list has loaded, so the test polls for it before
        // clicking.
        settle { shows("Formal") }
        compose.onNodeWithText("Formal").performClick()
        attach(activity, mapOf("plan.pdf" to "%PDF plan".toByteArray()))

        tap("mail.compose.send")
        // Allows up to 60 s for the status to reach Success; the screen finishing afterwards shows
        // that compose closes itself after a successful send.
        settle(60_000) { MailSendStatusManager.status.value == MailSendStatus.Success }
        assertTrue(activity.isFinishing)

        val received = folder("bob@mail.wmail.example", "INBOX").single { it.subject == "Quarterly plan" }
        val text = text(received)
        assertTrue(text.contains("Hello Bob"))
        assertTrue(text.contains("Best regards"))
        // The attachment went to the file service; the mail carries its link.
        val links = received.getHeader("X-WMail-Attachments").single()
        // "%PDF plan" is 9 bytes, the size the header must report; the header is also passed as
        // the assertion message so a failure prints it.
        assertTrue(links, links.contains("\"name\":\"plan.pdf\"") && links.contains("\"size\":9"))
        assertEquals(1, folder("alice@mail.wmail.example", "Sent").count { it.subject == "Quarterly plan" })
    }

    @Test
    fun signatureOfAMailWithOnlyAnAttachmentIsInItsTextPart() {
        login("alice@mail.wmail.example", "Alice@2024")
        val activity = compose()
        ViewModelProvider(activity)[MailSendViewModel::class.java].send(
            MailSendInput(
                "bob@mail.wmail.example", "", "", "Slides", "", signatureHtml = "<p>Best regards</p>",
                attachments = listOf(MailSendAttachment("slides.pdf", "application/pdf", "%PDF slides".toByteArray()))
            )
        )
        settle(60_000) { folder("bob@mail.wmail.example", "INBOX").any { it.subject == "Slides" } }
        val received = folder("bob@mail.wmail.example", "INBOX").single { it.subject == "Slides" }
        // The body is empty and the only other part is the attachment, so the text part must hold
        // just the signature; trim drops surrounding whitespace.
        assertEquals("Best regards", plainText(received)?.trim())
    }

    /**
     * Searches the MIME tree depth first and returns the first text/plain part's content, or null
     * when there is none.
     */
    private fun plainText(part: Part): String? = when {
        part.isMimeType("text/plain") -> part.content as String
        part.isMimeType("multipart/*") -> (part.content as Multipart).let { parts ->
            (0 until parts.count).firstNotNullOfOrNull { plainText(parts.getBodyPart(it)) }
        }
        else -> null
    }

    @Test
    fun sendChecksShowTheirTexts() {
        login("alice@mail.wmail.example", "Alice@2024")
        var activity = compose()
        // With nothing filled in, the first check to fire is the missing recipient.
        assertEquals(LanguageManager.text("mail.compose.no_recipients"), toastAfter(activity, "mail.compose.send"))

        // 0..200 gives 201 addresses, enough to trip the recipient count limit.
        type(0, (0..200).joinToString(",") { "user$it@mail.wmail.example" })
        body(activity, "Hi")
        assertEquals(LanguageManager.text("mail.compose.recipient_count_limit"), toastAfter(activity, "mail.compose.send"))

        // A fresh compose screen for each check keeps earlier input from carrying over; open
        // closes the previous screen.
        activity = compose()
        type(0, "bob@mail.wmail.example")
        assertEquals(LanguageManager.text("mail.compose.no_body_or_attachment"), toastAfter(activity, "mail.compose.send"))

        // Tenant limits from mailconfig: at most 10 attachments, each at most 10 MB.
        attach(activity, (1..11).associate { "f$it.txt" to "x$it".toByteArray() })
        assertEquals(
            LanguageManager.text("mail.compose.attach.too_many").replace("{count}", "10"),
            toastAfter(activity, "mail.compose.send")
        )
        activity = compose()
        type(0, "bob@mail.wmail.example")
        // 11 * 1024 * 1024 bytes is 11 MiB, over the 10 MB per-file limit.
        attach(activity, mapOf("big.bin" to ByteArray(11 * 1024 * 1024)))
        assertEquals(
            LanguageManager.text("mail.compose.attach.single_too_large").replace("{size}", "10"),
            toastAfter(activity, "mail.compose.send")
        )

        // A mailbox outside the WMail domain keeps the rule that denies external recipients.
        login("alice@mail.corp-mail.example", "Alice@2024")
        activity = compose()
        type(0, "frank@partner.example")
        body(activity, "Hi")
        assertEquals(LanguageManager.text("mail.compose.external_send_denied"), toastAfter(activity, "mail.compose.send"))
        // The Sent folder stays empty, so the denied send never reached the server.
        assertTrue(folder("alice@mail.corp-mail.example", "Sent").isEmpty())
    }
}
