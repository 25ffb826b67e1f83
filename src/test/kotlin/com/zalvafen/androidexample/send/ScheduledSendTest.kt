package com.zalvafen.androidexample.send

import androidx.lifecycle.ViewModelProvider
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.presentation.viewmodel.MailSendAttachment
import com.zalvafen.androidexample.presentation.viewmodel.MailSendInput
import com.zalvafen.androidexample.presentation.viewmodel.MailSendViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class ScheduledSendTest : SendTest() {
    @Test
    fun scheduledMailWithLargeAttachmentIsSentByTheServiceAtItsTime() {
        login("carol@mail.corp-mail.example", "Carol@2024")
        val activity = compose()
        // The send options, with the schedule picker, are offered for this domain.
        tapIcon("mail.compose.send")
        tap("mail.compose.send_options.schedule")
        settle { shows(LanguageManager.text("common.ok")) }

        // The screen hands the form to its view model; the time is a few seconds ahead, and the
        // attachment (over 10 MiB) goes to the file service in chunks.
        val big = MailSendAttachment("minutes.bin", "application/octet-stream", ByteArray(11 * 1024 * 1024) { it.toByte() })
        ShadowToast.reset()
        ViewModelProvider(activity)[MailSendViewModel::class.java].send(
            MailSendInput(
                "alice@mail.corp-mail.example", "", "", "Board meeting", "See you at ten",
                attachments = listOf(big), scheduledAtMillis = System.currentTimeMillis() + 15_000
            )
        )
        settle(30_000) { ShadowToast.shownToastCount() > 0 }
        assertEquals(LanguageManager.text("mail.compose.scheduled.success"), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)

        settle(40_000) { folder("alice@mail.corp-mail.example", "INBOX").any { it.subject == "Board meeting" } }
        val text = text(folder("alice@mail.corp-mail.example", "INBOX").single { it.subject == "Board meeting" })
        assertTrue(text.contains("See you at ten"))
        assertTrue(text.contains("minutes.bin"))
    }
}
