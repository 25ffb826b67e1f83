/*
 * Shared set-up for the mailbox tests. A login runs through LoginViewModel, then MainActivity is
 * started and its MailListViewModel is kept for reading state. Mail and folders are put straight
 * into GreenMail for the test account, with rising dates that fix the list's order. Folder
 * contents and flags can be read back from the server. A test puts its mail first and then opens
 * Main, so the first load already sees it.
 */
package com.zalvafen.androidexample.mailbox

import androidx.lifecycle.ViewModelProvider
import com.icegreen.greenmail.store.MailFolder
import com.icegreen.greenmail.util.GreenMailUtil
import com.zalvafen.androidexample.HostedTest
import com.zalvafen.androidexample.presentation.activity.MainActivity
import com.zalvafen.androidexample.presentation.viewmodel.LoginViewModel
import com.zalvafen.androidexample.presentation.viewmodel.MailListUiState
import com.zalvafen.androidexample.presentation.viewmodel.MailListViewModel
import jakarta.mail.Flags
import java.util.Date
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import stubs.Host

/** Set-up of the mailbox tests: Bob logs in through LoginViewModel, mail is put into GreenMail. */
abstract class MailboxHosted : HostedTest() {
    /**
     * The one account every helper here logs in as and reads folders for.
     */
    val email = "bob@mail.wmail.example"
    lateinit var main: ActivityController<MainActivity>
    lateinit var list: MailListViewModel

    /**
     * Before the first value arrives, an empty state is used, so the getters below never meet
     * null.
     */
    val state: MailListUiState get() = list.uiState.value ?: MailListUiState()
    /**
     * A row without a header reads as an empty subject, not null.
     */
    val subjects: List<String> get() = state.rows.map { it.message.header()?.subject().orEmpty() }

    /** Logs in as the login screen does, then starts MainActivity and waits for the mailbox. */
    fun loginAndOpenMain() {
        val login = LoginViewModel()
        login.loginByEmailPassword(email, "Bob@2024", agreementAccepted = true)
        // Waits for either success or an error key, then fails the test on any error.
        waitUntil { login.uiState.value!!.let { it.loginSucceeded || it.errorMessageKey != null } }
        assertEquals(null, login.uiState.value!!.errorMessageKey)
        openMain()
    }

    fun openMain() {
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The view model is fetched from the started activity, so it is the same instance the
        // screen uses.
        list = ViewModelProvider(main.get())[MailListViewModel::class.java]
        // Waits for the folder list and the first refresh, so tests start from a loaded mailbox.
        waitUntil { state.folders.isNotEmpty() && !state.isRefreshing }
    }

    fun folder(name: String): MailFolder {
        val mail = Host.mail.greenMail()
        // getFolder is given the user and the folder name; a folder that does not exist is not
        // created here.
        return mail.managers.imapHostManager.getFolder(mail.managers.userManager.getUser(email), name)
    }

    /**
     * Starts one day in the past; each put adds a minute, so the first 1440 mails stay before the
     * current time.
     */
    private var clock = System.currentTimeMillis() - 86_400_000L

    /** Stores a mail per subject in [folderName], each newer than the one put before. */
    fun put(folderName: String, vararg subjects: String, flags: Flags = Flags()) {
        val target = folder(folderName)
        subjects.forEach { subject ->
            val message = GreenMailUtil.createTextEmail(email, "frank@partner.example", subject, "Body of $subject",
                Host.mail.greenMail().smtp.serverSetup)
            // The clock is shared by every put call of the test, so dates rise across folders too,
            // in the order the mails were put.
            clock += 60_000L
            val date = Date(clock)
            message.sentDate = date
            // The same date is used as sent and internal date, so either sort gives the put order.
            target.appendMessage(message, flags, date)
        }
    }

    /**
     * Subjects in the server's own order, independent of the app's list.
     */
    fun serverSubjects(folderName: String): List<String> =
        folder(folderName).messages.map { it.mimeMessage.subject }

    /**
     * first() throws if no mail in the folder has the subject.
     */
    fun serverFlags(folderName: String, subject: String): Flags =
        folder(folderName).messages.first { it.mimeMessage.subject == subject }.flags
}
