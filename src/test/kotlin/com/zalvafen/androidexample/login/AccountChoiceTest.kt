/*
 * Logs in by email as a user with several mailboxes and checks the account choice that follows.
 * The chooser lists some mailboxes and leaves out the closed one. Back from it drops the issued
 * session and brings the login form back. On a second attempt, the enter button stays disabled
 * until a mailbox is tapped. Entering starts MainActivity, makes the tapped mailbox the server's
 * current account and stores the session's tenant id.
 */
package com.zalvafen.androidexample.login

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zalvafen.androidexample.data.business.BusinessComponent
import com.zalvafen.androidexample.presentation.activity.LoginActivity
import com.zalvafen.androidexample.presentation.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class AccountChoiceTest : LoginHosted() {
    @Test
    fun severalAccountsAreChosenAfterLoginAndCancelDiscardsTheSession() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup()
        type(0, "alice@mail.wmail.example")
        type(1, "Alice@2024")
        click("login.submit")
        click("login.agreement_dialog_agree")
        // Alice's two usable mailboxes are offered; the closed company's is not.
        waitUntil { compose.onAllNodesWithText("alice@mail.corp-mail.example").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("alice@mail.wmail.example").assertExists()
        compose.onNodeWithText("alice@closed.example").assertDoesNotExist()

        // Back cancels: the issued session is dropped and the form comes back.
        login.get().onBackPressedDispatcher.onBackPressed()
        // Waits until the session store holds no session, which shows the issued one was discarded
        // and not kept.
        waitUntil { BusinessComponent.sessionStore.currentSession() == null }
        compose.waitForIdle()
        shows("login.tab.email")

        // Only the password field (index 1) is typed again, and no agreement tap follows this
        // submit.
        type(1, "Alice@2024")
        click("login.submit")
        waitUntil { compose.onAllNodesWithText("alice@mail.corp-mail.example").fetchSemanticsNodes().isNotEmpty() }
        // Nothing is chosen yet, so the mailbox cannot be entered.
        compose.onNodeWithText(text("login_success.enter_mailbox")).assertIsNotEnabled()
        compose.onNodeWithText("alice@mail.corp-mail.example").performClick()
        click("login_success.enter_mailbox")
        assertStarted(MainActivity::class.java)
        // serverAccounts sorts the current mailbox first, so first() is the one just entered.
        assertEquals("alice@mail.corp-mail.example", serverAccounts().first())
        // The tenant id comes from the stored session after entering, not from the login form.
        assertEquals(2, BusinessComponent.sessionStore.currentSession()!!.tenantId)
    }
}
