package com.zalvafen.androidexample.send

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.icegreen.greenmail.store.StoredMessage
import com.icegreen.greenmail.util.GreenMailUtil
import com.zalvafen.androidexample.HostedTest
import com.zalvafen.androidexample.signIn
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.presentation.activity.MailSendActivity
import jakarta.mail.Message
import java.io.ByteArrayInputStream
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubs.Device
import stubs.Host

/** Shared set-up of the send tests: logged in as the login flow does it, on a validated network. */
abstract class SendTest : HostedTest() {
    private var current: ActivityController<out Activity>? = null

    /** The steps LoginViewModel runs for a password login whose account is the one issued. */
    fun login(email: String, password: String) {
        signIn(email, password)
        Device.online(app)
    }

    /** Opens [type] (closing the screen opened before, as going back would). */
    fun <T : Activity> open(type: Class<T>, intent: Intent): T {
        current?.pause()?.stop()?.destroy()
        return Robolectric.buildActivity(type, intent).setup().also { current = it }.get()
    }

    fun compose(): MailSendActivity = open(MailSendActivity::class.java, MailSendActivity.createComposeIntent(app))

    /** Field 0..3 of the compose screen: To, Cc, Bcc, Subject. */
    fun type(field: Int, value: String) = compose.onAllNodes(hasSetTextAction())[field].performTextInput(value)

    fun tap(key: String) = compose.onNodeWithText(LanguageManager.text(key)).performClick()

    fun tapIcon(key: String) = compose.onNode(hasContentDescription(LanguageManager.text(key))).performClick()

    fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** The compose body: the rich-text editor is an Android view inside the Compose screen. */
    fun body(activity: Activity, text: String) = findEditText(activity.window.decorView)!!.run { requestFocus(); setText(text) }

    private fun findEditText(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEditText(view.getChildAt(it)) }
        else -> null
    }

    /** Picks files through the attachment panel; the system picker answers with these contents. */
    fun attach(activity: Activity, files: Map<String, ByteArray>) {
        tapIcon("mail.detail.attachments")
        tap("mail.compose.format.media.file")
        val uris = files.map { (name, data) ->
            Uri.parse("content://test.files/$name").also { uri ->
                shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(data) }
            }
        }
        val clip = ClipData.newRawUri(null, uris.first()).also { clip -> uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) } }
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        compose.waitForIdle()
    }

    /** Taps [key] and returns the toast it leads to (null if the screen closed without one). */
    fun toastAfter(activity: Activity, key: String): String? {
        ShadowToast.reset()
        tap(key)
        settle { ShadowToast.shownToastCount() > 0 || activity.isFinishing }
        return ShadowToast.getTextOfLatestToast()
    }

    /** The messages of [email]'s [folder] in GreenMail. */
    fun folder(email: String, folder: String): List<Message> = stored(email, folder).map { it.mimeMessage }

    fun stored(email: String, folder: String): List<StoredMessage> {
        val managers = Host.mail.greenMail().managers
        return managers.imapHostManager.getFolder(managers.userManager.getUserByEmail(email), folder)?.messages.orEmpty()
    }

    fun text(message: Message): String = GreenMailUtil.getWholeMessage(message)
}
