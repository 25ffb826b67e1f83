/*
 * Checks read receipts from both sides. For incoming mail with a Disposition-Notification-To
 * header, the detail screen's prompt either sends a notification back to the requester and flags
 * the original \$MDNSent, or declines, which flags \$MDNDeclined and sends nothing. For an
 * incoming notification, opening it flags the matching original in Sent \$MDNReceived and sets a
 * receipt id in the activity's result. The screen is driven through Compose nodes found by
 * LanguageManager texts, and every outcome is read back from the server's folders.
 */
package com.zalvafen.androidexample.detail

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zalvafen.androidexample.HostedTest
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.presentation.activity.MailDetailActivity
import jakarta.mail.internet.MimeMultipart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MailReadReceiptTest : HostedTest() {
    /**
     * Both inbox mails carry this request header, so opening either one raises the receipt prompt.
     */
    private val request = mapOf("Disposition-Notification-To" to CAROL)

    @Test
    fun sendingAReceiptMailsAnMdnAndDecliningFlagsTheMail() {
        login()
        mime("Contract", "Please confirm", headers = request).putInto("INBOX")
        mime("Survey", "Tell us", headers = request).putInto("INBOX")

        val contract = openMail("Contract")
        settle { contract.state.showReadReceiptPrompt }
        compose.onNodeWithText(LanguageManager.text("mail.detail.read_receipt.send")).performClick()
        settle { messages("INBOX", CAROL).isNotEmpty() }
        // single() also asserts that the send tap produced exactly one mail at the requester.
        val mdn = messages("INBOX", CAROL).single().mimeMessage
        assertTrue(mdn.contentType.startsWith("multipart/report"))
        // Part 1, not part 0, must be the machine-readable message/disposition-notification part
        // of the report.
        assertTrue((mdn.content as MimeMultipart).getBodyPart(1).contentType.startsWith("message/disposition-notification"))
        settle { messages("INBOX").first { it.mimeMessage.subject == "Contract" }.flags.contains("\$MDNSent") }

        val survey = openMail("Survey")
        settle { survey.state.showReadReceiptPrompt }
        compose.onNodeWithText(LanguageManager.text("mail.detail.read_receipt.decline")).performClick()
        settle { messages("INBOX").first { it.mimeMessage.subject == "Survey" }.flags.contains("\$MDNDeclined") }
        // Still one mail at the requester after the decline, so declining sent nothing of its own.
        assertEquals(1, messages("INBOX", CAROL).size)
    }

    @Test
    fun openingAReceivedMdnMarksTheOriginalInSent() {
        login()
        val original = mime("Offer", "Our offer", from = BOB, to = CAROL)
        original.putInto("Sent")
        val mdn = mime("Read: Offer", "Your message was displayed", headers = mapOf("In-Reply-To" to original.messageID))
        // Built by hand as a report multipart: a text part, then a disposition part whose
        // Original-Message-ID names the mail stored in Sent.
        mdn.setContent(MimeMultipart("report; report-type=disposition-notification").apply {
            addBodyPart(jakarta.mail.internet.MimeBodyPart().apply { setText("Your message was displayed") })
            addBodyPart(jakarta.mail.internet.MimeBodyPart().apply {
                setContent("Final-Recipient: rfc822;$CAROL\r\nOriginal-Message-ID: ${original.messageID}\r\nDisposition: manual-action/MDN-sent-manually; displayed\r\n",
                    "message/disposition-notification")
            })
        })
        mdn.saveChanges()
        mdn.setHeader("In-Reply-To", original.messageID)
        mdn.putInto("INBOX")

        val activity = openMail("Read: Offer")
        settle { messages("Sent").single().flags.contains("\$MDNReceived") }
        // Only the presence of the result extra is checked, not its value.
        settle { activity.result?.getStringExtra(MailDetailActivity.RESULT_MESSAGE_READ_RECEIPT_ID) != null }
    }
}
