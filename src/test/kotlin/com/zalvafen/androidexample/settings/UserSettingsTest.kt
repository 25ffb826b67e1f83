/*
 * Covers the corporate account's detail page in Settings: the storage line, the avatar upload and
 * the reply/forward signature choice. A large mail is sent to the account first, and the expected
 * storage text is built from the mail server's own message sizes with
 * Formatter.formatShortFileSize. The avatar step answers the gallery intent with a PNG written to
 * the files folder. It then checks that the avatar is saved locally and that the account's picture
 * points at the backend's file URL.
 */
package com.zalvafen.androidexample.settings

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.text.format.Formatter
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import com.icegreen.greenmail.util.GreenMailUtil
import com.zalvafen.androidexample.HostedTest
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.data.business.BusinessComponent
import com.zalvafen.androidexample.data.local.AvatarImageStore
import com.zalvafen.androidexample.data.network.ApiResult
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.Host

// Native graphics: the avatar is decoded with ImageDecoder.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UserSettingsTest : HostedTest() {
    // Effects on the main thread (as on a device): the toast after the server call needs it.
    override fun composeRule(): ComposeTestRule = createEmptyComposeRule()

    @Test
    fun storageShowsTheMailHeldAndAvatarFromGalleryIsUploadedAndKeptAndSignatureIsChosen() {
        val mail = Host.mail.greenMail()
        // A 40,000-character body gives the mailbox a used size well above zero, so the used
        // figure is not trivially empty.
        GreenMailUtil.sendTextEmail("bob@mail.wmail.example", "frank@partner.example", "Big", "x".repeat(40_000), mail.smtp.serverSetup)
        loginAs("bob@mail.wmail.example", "Bob@2024")
        val activity = openSettings()
        click("settings.account_management")
        waitFor { has("bob@mail.wmail.example") }
        clickText("bob@mail.wmail.example")
        // Used: the mail Bob's mailbox holds on the mail server; total: the tenant's capacity (seed data).
        val held = mail.managers.imapHostManager.listMailboxes(mail.managers.userManager.getUserByEmail("bob@mail.wmail.example"), "*")
            .sumOf { folder -> folder.messages.sumOf { it.attributes.size.toLong() } }
        // held adds up the size of every message in every folder GreenMail lists for the user. It
        // fills {used}, and 5,000,000,000 bytes fills {total}, both formatted as the screen
        // formats them.
        waitFor { has(LanguageManager.text("settings.corporate.capacity_value").replace("{used}", Formatter.formatShortFileSize(app, held))
            .replace("{total}", Formatter.formatShortFileSize(app, 5_000_000_000))) }
        click("settings.avatar_sheet_title")
        click("settings.select_image")

        // The select-image click starts a GET_CONTENT picker for a result, which the test answers
        // itself below.
        val picked = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picked.action)
        val image = File(app.filesDir, "photo.png")
        // A 64×64 ARGB bitmap compressed to PNG at quality 100; decoding it needs the native
        // graphics mode set on the class.
        image.outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(activity).receiveResult(picked, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))

        toastIs("settings.corporate.avatar_saved")
        // The saved avatar must be found on disk as well as uploaded.
        assertNotNull(AvatarImageStore.findAvatarFile(app, 5004L))
        // single() fails unless the account list holds exactly one account; its picture must start
        // with the backend's file URL, showing the upload reached the server.
        val bob = runBlocking { (BusinessComponent.loginRepository.getAccountList() as ApiResult.Success).data.single() }
        assertTrue(bob.picture!!.startsWith(Host.backend.fileUrl()))

        click("settings.corporate.signature")
        click("settings.signature_reply_forward")
        // The sheet, drawn over the page, is the last to show the option's label.
        compose.onAllNodes(hasText(LanguageManager.text("settings.signature_corporate")) and hasClickAction()).onLast()
            .performSemanticsAction(SemanticsActions.OnClick)
        // Exactly two nodes must show the label once the choice is made; a count of one or three
        // keeps the wait going until it fails.
        waitFor { compose.onAllNodes(hasText(LanguageManager.text("settings.signature_corporate"))).fetchSemanticsNodes().size == 2 }
    }
}
