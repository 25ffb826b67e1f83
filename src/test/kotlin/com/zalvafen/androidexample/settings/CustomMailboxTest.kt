/*
 * Adds a mailbox on any IMAP/SMTP server through the other-email form, pointing it at the local
 * mail host's ports. The form's six fields, in order, are address, password, IMAP host, IMAP port,
 * SMTP host and SMTP port. Each invalid submit breaks one of them and expects its own toast. A
 * valid submit must then store an active account and leave the password absent in clear from the
 * database files.
 */
package com.zalvafen.androidexample.settings

import com.zalvafen.androidexample.HostedTest
import com.zalvafen.androidexample.data.local.MailAccountStore
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.Host

class CustomMailboxTest : HostedTest() {
    @Test
    fun anyImapSmtpServerIsCheckedAndStoredAfterFieldChecks() {
        Host.mail.addUser("ivy@own-server.example", "ivy-secret-1")
        // The mail host's real ports, as strings because the form fields take text.
        val imap = Host.mail.imapPort().toString()
        val smtp = Host.mail.smtpPort().toString()
        loginAs("bob@mail.wmail.example", "Bob@2024")
        openSettings()
        click("settings.account_management")
        click("settings.add_third_party")
        click("provider.other_email")

        // An address without @ must be refused first, even though every other field is valid.
        type("ivy.own-server", "ivy-secret-1", "127.0.0.1", imap, "127.0.0.1", smtp)
        click("common.ok")
        toastIs("login.error.email_invalid")
        type("ivy@own-server.example", "", "127.0.0.1", imap, "127.0.0.1", smtp)
        click("common.ok")
        toastIs("settings.third_party.error.password_empty")
        type("ivy@own-server.example", "ivy-secret-1", "", imap, "127.0.0.1", smtp)
        click("common.ok")
        toastIs("login.error.custom_server_empty")
        // Port 0 must be refused as invalid while every other field is valid.
        type("ivy@own-server.example", "ivy-secret-1", "127.0.0.1", "0", "127.0.0.1", smtp)
        click("common.ok")
        toastIs("settings.third_party.error.port_invalid")

        type("ivy@own-server.example", "ivy-secret-1", "127.0.0.1", imap, "127.0.0.1", smtp)
        click("common.ok")
        waitFor { MailAccountStore.allAccounts(app).any { it.mail == "ivy@own-server.example" && it.isActive } }
        assertTrue(storedEncrypted("ivy-secret-1"))
    }
}
