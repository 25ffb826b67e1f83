/*
 * Logs in by SMS code. An empty phone number is rejected before any request is made. A valid
 * number gets a code from the stub backend, and a cooldown label follows. Tapping during the
 * cooldown leaves the stored code unchanged. A wrong code is rejected after the agreement, and the
 * right one leads to the mailbox chooser, then MainActivity, with the chosen mailbox current on
 * the server.
 */
package com.zalvafen.androidexample.login

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zalvafen.androidexample.presentation.activity.LoginActivity
import com.zalvafen.androidexample.presentation.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import stubs.Host

class SmsLoginTest : LoginHosted() {
    @Test
    fun smsCodeLoginWithCooldownAndTenantChoiceOpensMain() {
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        click("login.tab.phone")
        waitUntil { compose.onAllNodesWithText("+86").fetchSemanticsNodes().isNotEmpty() }

        click("login.get_code")
        // With no number typed, the request stops at the local phone check.
        shows("login.error.phone_invalid")

        type(0, "13800000001")
        click("login.get_code")
        // The code is read from the stub backend under the same country code and number the form
        // sent.
        waitUntil { Host.backend.smsCode("86", "13800000001") != null }
        val code = Host.backend.smsCode("86", "13800000001")
        waitUntil { compose.onAllNodesWithText("Resend in", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // During the 60 s cooldown the button sends nothing.
        compose.onNodeWithText("Resend in", substring = true).performClick()
        compose.waitForIdle()
        // The backend still holds the same code, so the tap during cooldown requested no new one.
        assertEquals(code, Host.backend.smsCode("86", "13800000001"))

        type(1, "12345")
        click("login.submit")
        click("login.agreement_dialog_agree")
        // A five-digit code that is not the sent one is refused after the agreement is accepted.
        shows("login.error.code_invalid")

        // The real code is submitted without another agreement tap.
        type(1, code!!)
        click("login.submit")
        waitUntil { compose.onAllNodesWithText("alice@mail.corp-mail.example").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("alice@mail.corp-mail.example").performClick()
        click("login_success.enter_mailbox")
        assertStarted(MainActivity::class.java)
        // The tapped mailbox comes first in serverAccounts, so it is the server's current one.
        assertEquals("alice@mail.corp-mail.example", serverAccounts().first())
    }
}
