/*
 * Covers the two attachment sources of the detail screen: MIME parts fetched over IMAP, and files
 * listed in an X-WMail-Attachments header that point to the file service. Each test appends a
 * prepared message, opens it as a row tap would, and checks the files that land in the downloads
 * folder under the app's external files directory.
 */
package com.zalvafen.androidexample.detail

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zalvafen.androidexample.HostedTest
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.data.file.RemoteFileUploader
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMultipart
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class MailAttachmentTest : HostedTest() {
    @Test
    fun saveAllDownloadsTheImapPartsIntoTheAppsFiles() {
        login(CAROL, "Carol@2024")
        val mail = mime("Report", "See attached", from = BOB, to = CAROL)
        // The first part has no file name, so only the two named parts count as attachments, which
        // gives the expected size of 2.
        mail.setContent(MimeMultipart().apply {
            addBodyPart(MimeBodyPart().apply { setText("See attached") })
            addBodyPart(MimeBodyPart().apply { setText("a,b\n1,2\n"); fileName = "table.csv" })
            addBodyPart(MimeBodyPart().apply { setText("notes"); fileName = "notes.txt" })
        })
        mail.saveChanges()
        mail.putInto("INBOX", CAROL)
        val activity = openMail("Report")
        settle { activity.state.attachments.size == 2 }
        compose.onNodeWithText(LanguageManager.text("mail.detail.attachments_save_all")).performClick()
        settle { activity.state.downloadedAttachmentIds.size == 2 }
        val files = File(app.getExternalFilesDir(null), "downloads").walk().filter { it.isFile }.associate { it.name to it.readText() }
        assertEquals(mapOf("table.csv" to "a,b\n1,2\n", "notes.txt" to "notes"), files)
        assertEquals(LanguageManager.text("mail.detail.attachment.download_succeeded"), activity.state.errorMessage)
    }

    @Test
    fun aFileServiceAttachmentDownloadsThroughTheDownloadManager() {
        login()
        val uploaded = runBlocking { RemoteFileUploader().upload("plan.txt", "text/plain", "big plan".toByteArray()) }
        // The header holds a JSON list with the uploaded URL, size and name. The test expects the
        // detail state to give this single entry the id remote_0.
        mime("Large file", "Link inside", headers = mapOf("X-WMail-Attachments" to
            """[{"url":"${uploaded.url}","size":8,"name":"plan.txt"}]""")).putInto("INBOX")
        val activity = openMail("Large file")
        settle { activity.state.attachments.size == 1 }
        activity.viewModel.downloadAttachment(activity.state.attachments.single())
        settle { activity.state.downloadedAttachmentIds == setOf("remote_0") }
        val file = File(app.getExternalFilesDir(null), "downloads").walk().single { it.isFile }
        assertEquals("plan.txt" to "big plan", file.name to file.readText())
    }
}
