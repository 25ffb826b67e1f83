/*
 * Starts the app from the splash screen with a stored session three ways, each after logging out
 * of the mail session. First the stored token's account list names the mailbox. Next, after the
 * backend expires access tokens, a refresh yields a new token for the same mailbox. Last, with the
 * business session cleared, a third-party account linked through MailAccountViewModel is restored
 * from the local store. Each start must reach MainActivity with the expected current mailbox.
 */
package com.zalvafen.androidexample.login

import com.zalvafen.androidexample.data.business.BusinessComponent
import com.zalvafen.androidexample.data.mailcore.MailSessionManager
import com.zalvafen.androidexample.domain.model.EmailProvider
import com.zalvafen.androidexample.presentation.activity.MainActivity
import com.zalvafen.androidexample.presentation.activity.SplashActivity
import com.zalvafen.androidexample.presentation.viewmodel.MailAccountViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.Robolectric
import stubs.Host

class StoredSessionStartTest : LoginHosted() {
    @Test
    fun storedSessionOpensMainByAccountListThenByRefreshToken() {
        loginThroughApp("bob@mail.wmail.example", "Bob@2024")
        // Only the mail session is logged out, so the business session stays stored for the splash
        // to start from.
        MailSessionManager.getInstance().logout()

        // The stored session's account list names the mailbox.
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        follow(MainActivity::class.java)
        assertEquals("bob@mail.wmail.example", MailSessionManager.getInstance().currentAccountEmail)

        // With the access token run out, the refresh token restores the session.
        val oldToken = BusinessComponent.sessionStore.currentSession()!!.token
        Host.backend.expireAccessTokens()
        MailSessionManager.getInstance().logout()
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        follow(MainActivity::class.java)
        assertEquals("bob@mail.wmail.example", MailSessionManager.getInstance().currentAccountEmail)
        // A different token after the restart shows that the refresh path ran, not the old access
        // token.
        assertNotEquals(oldToken, BusinessComponent.sessionStore.currentSession()!!.token)
        // The refreshed token is accepted by the server, and the account list is unchanged.
        assertEquals(listOf("bob@mail.wmail.example"), serverAccounts())

        // A linked third-party mailbox (QQ app password, on GreenMail) is restored from the local store first.
        val linking = MailAccountViewModel()
        linking.saveAccount(app, EmailProvider.QQ, "dana.stub@gmail.com", "oauth-dana-1")
        // Waits for either outcome of saving the linked account, so a failed link does not hang
        // the test.
        waitUntil { linking.uiState.value!!.let { it.destination != null || it.errorMessage != null } }
        // With the business session cleared, only the locally stored linked account can bring the
        // app to Main.
        BusinessComponent.sessionStore.clearSession()
        MailSessionManager.getInstance().logout()
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        follow(MainActivity::class.java)
        assertEquals("dana.stub@gmail.com", MailSessionManager.getInstance().currentAccountEmail)
    }
}
