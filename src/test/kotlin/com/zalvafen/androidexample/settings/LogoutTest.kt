/*
 * Logs out from Settings by choosing the current account and confirming. LoginActivity must then
 * open, with no current session left in the session store and no mail account stored.
 */
package com.zalvafen.androidexample.settings

import com.zalvafen.androidexample.HostedTest
import com.zalvafen.androidexample.data.business.BusinessComponent
import com.zalvafen.androidexample.data.local.MailAccountStore
import com.zalvafen.androidexample.presentation.activity.LoginActivity
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LogoutTest : HostedTest() {
    @Test
    fun logoutClearsSessionAndCredentialsAndOpensLogin() {
        loginAs("bob@mail.wmail.example", "Bob@2024")
        openSettings()
        click("settings.logout")
        click("settings.logout_current_question")
        click("common.ok")
        follow(LoginActivity::class.java)
        assertNull(BusinessComponent.sessionStore.currentSession())
        assertTrue(MailAccountStore.allAccounts(app).isEmpty())
    }
}
