/*
 * Drives adding a QQ mailbox from the Settings account screen after a corporate login. The
 * add-third-party form is submitted blank, then with only an address, and each submit must raise
 * its own toast. A valid address and app code must then produce a stored account with provider key
 * QQ, the code must appear in clear in no database file, and the store must hold one account in
 * all.
 */
package com.zalvafen.androidexample.settings

import com.zalvafen.androidexample.HostedTest
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.data.local.MailAccountStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.Host

class AppPasswordMailboxTest : HostedTest() {
    @Test
    fun qqMailboxIsCheckedOverImapAndSmtpAndStored() {
        // Registers this address and app code on the mail host, so the later submit with the same
        // pair has a mailbox to reach.
        Host.mail.addUser("zoe@qq.com", "qq-app-code-1")
        loginAs("bob@mail.wmail.example", "Bob@2024")
        openSettings()
        click("settings.account_management")
        click("settings.add_third_party")
        click("provider.qq")

        // Both fields are blank here, so the email check must fire before the password check.
        click("login.submit")
        toastIs("login.error.email_empty")
        // With one value, type fills only the first field (the address), so the password check is
        // reached next.
        type("zoe@qq.com")
        click("login.submit")
        toastIs("settings.third_party.error.password_empty")

        type("zoe@qq.com", "qq-app-code-1")
        click("login.submit")
        // Polls because the account may be stored after the click returns; the match needs both
        // the address and the QQ key.
        waitFor { MailAccountStore.allAccounts(app).any { it.mail == "zoe@qq.com" && it.providerKey == "QQ" } }
        assertTrue(storedEncrypted("qq-app-code-1"))
        // Back on the mail tab: the settings title is gone.
        waitFor { !has(LanguageManager.text("settings.add_account_title")) }
        assertEquals(1, MailAccountStore.allAccounts(app).size)
    }
}
