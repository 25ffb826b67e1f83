package com.zalvafen.androidexample.detail

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.icegreen.greenmail.store.MailFolder
import com.icegreen.greenmail.store.StoredMessage
import com.zalvafen.androidexample.HostedTest
import com.zalvafen.androidexample.signIn
import com.zalvafen.androidexample.presentation.activity.MailDetailActivity
import com.zalvafen.androidexample.presentation.viewmodel.MailDetailUiState
import com.zalvafen.androidexample.presentation.viewmodel.MailListViewModel
import jakarta.mail.Flags
import jakarta.mail.Session
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeMessage
import java.util.Date
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.Host

// Set-up shared by the detail tests: log in as the login flow does, put mail into GreenMail, and
// open a mail as a mailbox row tap does.
const val BOB = "bob@mail.wmail.example"
const val CAROL = "carol@mail.corp-mail.example"

/** LoginViewModel's password flow: login, account list (one account), mail session, confirm. */
fun login(email: String = BOB, password: String = "Bob@2024") = assertEquals(1, signIn(email, password).size)

fun folder(name: String, owner: String = BOB): MailFolder {
    val managers = Host.mail.greenMail().managers
    val user = managers.userManager.getUser(owner)
    return if (name == "INBOX") managers.imapHostManager.getInbox(user) else managers.imapHostManager.getFolder(user, name)
}

fun messages(name: String, owner: String = BOB): List<StoredMessage> =
    folder(name, owner).messages.filter { !it.isSet(Flags.Flag.DELETED) }

fun mime(subject: String, body: String, from: String = CAROL, to: String = BOB, headers: Map<String, String> = emptyMap()) =
    MimeMessage(Session.getInstance(System.getProperties())).apply {
        setFrom(InternetAddress(from))
        setRecipients(jakarta.mail.Message.RecipientType.TO, to)
        this.subject = subject
        setText(body, "UTF-8")
        headers.forEach { (k, v) -> setHeader(k, v) }
        sentDate = Date()
        saveChanges()
    }

fun MimeMessage.putInto(folderName: String, owner: String = BOB): MimeMessage =
    apply { folder(folderName, owner).appendMessage(this, Flags(), Date()) }

/** Opens the mail as a mailbox row tap does: the list selects the row, then the detail Activity starts. */
fun HostedTest.openMail(subject: String, folderPath: String = "INBOX", settle: Boolean = true, beforeStart: () -> Unit = {}): MailDetailActivity {
    val list = MailListViewModel()
    list.loadMailboxIfNeeded()
    if (folderPath != "INBOX") {
        waitUntil { list.uiState.value?.folders.orEmpty().any { it.path == folderPath } }
        list.selectFolder(list.uiState.value!!.folders.first { it.path == folderPath })
    }
    waitUntil { list.uiState.value?.rows.orEmpty().any { it.folderPath == folderPath && it.message.header().subject() == subject } }
    list.selectMessage(list.uiState.value!!.rows.first { it.folderPath == folderPath && it.message.header().subject() == subject })
    beforeStart()
    val activity = Robolectric.buildActivity(MailDetailActivity::class.java, Intent(app, MailDetailActivity::class.java)).setup().get()
    // A user acts once the body shows and the automatic mark-read has come back.
    if (settle) settle { activity.state.documentHtml != null && (
        activity.viewModel.sessionManager.selectedMessage!!.flags() and 1) != 0 }
    return activity
}


val MailDetailActivity.state: MailDetailUiState get() = viewModel.uiState.value ?: MailDetailUiState()

val MailDetailActivity.result: Intent? get() = shadowOf(this).resultIntent

/** The HTML the page last loaded into its WebView. */
fun MailDetailActivity.webViewHtml(): String? {
    fun find(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
    return find(window.decorView)?.let { shadowOf(it).lastLoadDataWithBaseURL?.data }
}
