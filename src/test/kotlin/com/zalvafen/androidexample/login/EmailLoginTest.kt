/*
 * Covers email-and-password login. A first login passes the agreement dialog, starts MainActivity,
 * confirms the session and leaves one account on the server. A second activity, opened in
 * add-account mode, binds another mailbox to the same server session. The second test checks that
 * cancelling the agreement leaves the stored session as it was. It then walks the field checks one
 * by one, each shown by its own LanguageManager text, and ends with a server-side failure.
 */
package com.zalvafen.androidexample.login

import com.zalvafen.androidexample.data.business.BusinessComponent
import com.zalvafen.androidexample.presentation.activity.LoginActivity
import com.zalvafen.androidexample.presentation.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.robolectric.Robolectric

class EmailLoginTest : LoginHosted() {
    @Test
    fun emailLoginThroughAgreementOpensMainThenAddAccountBindsAnother() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup()
        type(0, "bob@mail.wmail.example")
        type(1, "Bob@2024")
        click("login.submit")
        click("login.agreement_dialog_agree")
        assertStarted(MainActivity::class.java)
        assertTrue(BusinessComponent.sessionStore.currentSession()!!.isConfirmed)
        assertEquals(listOf("bob@mail.wmail.example"), serverAccounts())
        // The first login activity is taken through pause, stop and destroy before the add-account
        // one is built.
        login.pause().stop().destroy()

        // Add-account mode: no login tabs, the account is added to Bob's session on the server.
        Robolectric.buildActivity(LoginActivity::class.java, LoginActivity.createAddAccountIntent(app)).setup()
        compose.onNodeWithText(text("login.tab.phone")).assertDoesNotExist()
        type(0, "carol@mail.corp-mail.example")
        type(1, "Carol@2024")
        click("login.submit")
        click("login.agreement_dialog_agree")
        assertStarted(MainActivity::class.java)
        // The newly added mailbox is now current, so it leads the list, and the first mailbox
        // stays bound after it.
        assertEquals(listOf("carol@mail.corp-mail.example", "bob@mail.wmail.example"), serverAccounts())
    }

    @Test
    fun fieldChecksShowTheirTextsAndCancellingTheAgreementSendsNothing() {
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        val stored = BusinessComponent.sessionStore.currentSession()
        type(0, "bob@mail.wmail.example")
        type(1, "Bob@2024")
        click("login.submit")
        click("common.cancel")
        compose.onNodeWithText(text("login.agreement_dialog_title")).assertDoesNotExist()
        // The stored session equals the one read before the submit, so the cancelled dialog
        // changed nothing.
        assertEquals(stored, BusinessComponent.sessionStore.currentSession())

        type(0, "")
        click("login.submit")
        // With an empty email, the submit still shows the agreement dialog; the empty-field error
        // appears only after agreeing.
        click("login.agreement_dialog_agree")
        shows("login.error.enterprise_email_empty")
        // Once agreed, later submits in this test reach the field checks without another dialog
        // tap.
        type(0, "bob@")
        click("login.submit")
        shows("login.error.email_invalid")
        type(0, "bob@mail.wmail.example")
        type(1, "")
        click("login.submit")
        shows("login.error.password_empty")
        type(1, "short")
        click("login.submit")
        shows("login.error.password_invalid")
        // A well-formed but wrong password passes every local check, so its failure comes from the
        // server and has to be awaited.
        type(1, "Wrong@2024")
        click("login.submit")
        waitUntil { compose.onAllNodesWithText(text("login.error.failed")).fetchSemanticsNodes().isNotEmpty() }
    }
}
