/*
 * Drives the account management page through listing, switching, unbinding and adding accounts for
 * a user with two company accounts and two linked mailboxes. Each linked mailbox gets its own user
 * and one delivered mail on the mail host and is stored locally as custom credentials. Company
 * accounts come from the login repository. After each step the test checks the screen and the
 * stored state: MailAccountStore for linked mailboxes, and the server's account list and the
 * current session for company accounts.
 */
package com.zalvafen.androidexample.settings

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.icegreen.greenmail.util.GreenMailUtil
import com.zalvafen.androidexample.HostedTest
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.data.business.BusinessComponent
import com.zalvafen.androidexample.data.local.MailAccountStore
import com.zalvafen.androidexample.data.network.ApiResult
import com.zalvafen.androidexample.domain.model.CustomMailAccountConfig
import com.zalvafen.androidexample.presentation.activity.LoginActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.Host

class AccountManagementTest : HostedTest() {
    private val wmail = "alice@mail.wmail.example"
    private val corp = "alice@mail.corp-mail.example"

    /**
     * The cast throws when the repository returns anything but Success, which fails the test at
     * that point.
     */
    private fun companyAccounts() = runBlocking {
        (BusinessComponent.loginRepository.getAccountList() as ApiResult.Success).data
    }

    /**
     * The address of the linked mailbox marked active, or null when none is active.
     */
    private fun activeLinked() = MailAccountStore.allAccounts(app).firstOrNull { it.isActive }?.mail

    /**
     * Delivers one text mail whose subject names the recipient, so mailTabShows can tell whose
     * inbox is on screen.
     */
    private fun deliver(to: String) = Host.mail.greenMail().userManager.getUserByEmail(to).deliver(
        GreenMailUtil.createTextEmail(to, "frank@partner.example", "Mail for $to", "Hi", Host.mail.greenMail().smtp.serverSetup))

    /**
     * The linked mailbox uses the password "pw-" plus its address, both on the host and in the
     * stored credentials, with the host's IMAP and SMTP ports.
     */
    private fun link(email: String) {
        Host.mail.addUser(email, "pw-$email")
        deliver(email)
        MailAccountStore.saveCustomCredentials(app, CustomMailAccountConfig(email, "pw-$email",
            Host.mail.host(), Host.mail.imapPort(), Host.mail.host(), Host.mail.smtpPort()))
    }

    private fun openAccounts(vararg shown: String) {
        click("tab.me")
        click("settings.account_management")
        waitFor { shown.all { has(it) } }
    }

    /** The mail tab is back (the account page is gone) and lists the inbox of [email]. */
    private fun mailTabShows(email: String) = waitFor {
        // Lets Compose settle on each poll, so the check sees the screen after navigation has
        // finished.
        compose.waitForIdle()
        has("Mail for $email") && !has(LanguageManager.text("settings.login_other_enterprise"))
    }

    private fun confirmUnbind() {
        click("settings.unbind_sheet_title")
        click("common.ok")
    }

    @Test
    fun accountsAreListedSwitchedUnboundAndAdded() {
        loginAs(wmail, "Alice@2024")
        link("ann@linked.example")
        link("ben@linked.example")
        deliver(corp)
        openSettings()
        click("settings.account_management")
        waitFor { listOf(wmail, corp, "ann@linked.example", "ben@linked.example").all { has(it) } }

        // A linked mailbox that is not active becomes the active one; the mail tab shows its inbox.
        val inactive = MailAccountStore.allAccounts(app).first { !it.isActive }.mail
        clickText(inactive)
        mailTabShows(inactive)
        assertEquals(inactive, activeLinked())

        // Unbinding a linked mailbox (sheet, then dialog) removes it locally.
        openAccounts(inactive, corp)
        val other = MailAccountStore.allAccounts(app).first { it.mail != inactive }.mail
        // Clicks the first Unbind button on the page; which mailbox it belongs to is not fixed.
        compose.onAllNodesWithText(LanguageManager.text("settings.unbind"))[0].performClick()
        confirmUnbind()
        waitFor { MailAccountStore.allAccounts(app).size == 1 }
        // Whichever mailbox is left in the store, the other one was removed, and the page must
        // stop showing it.
        val removed = if (MailAccountStore.allAccounts(app)[0].mail == inactive) other else inactive
        waitFor { !has(removed) }

        // Switching to the other company account: the server's current account changes and the
        // mail tab shows that mailbox, opened with its credential.
        clickText(corp)
        mailTabShows(corp)
        // The session's tenant changes to 2 once the corp account is current.
        assertEquals(2, BusinessComponent.sessionStore.currentSession()?.tenantId)
        assertEquals(corp, companyAccounts().single { it.isCurrent }.email)

        // The former company account is unbound on the server (its row's delete action).
        openAccounts(wmail, corp)
        // Finds the first node that contains the wmail address and has custom accessibility
        // actions, and invokes the first of those actions, the row's delete.
        compose.onAllNodes(hasAnyDescendant(hasText(wmail)) and SemanticsMatcher.keyIsDefined(SemanticsActions.CustomActions))[0]
            .fetchSemanticsNode()
            .config[SemanticsActions.CustomActions][0].action()
        compose.waitForIdle()
        confirmUnbind()
        waitFor { !has(wmail) }
        // The server's account list now holds only corp.
        assertEquals(listOf(corp), companyAccounts().map { it.email })

        // Adding a company account opens the login in add-account mode.
        click("settings.login_other_enterprise")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        val addMode = LoginActivity.createAddAccountIntent(app).extras!!
        // The started intent must carry exactly the extras of createAddAccountIntent, compared key
        // by key.
        assertEquals(addMode.keySet().associateWith { addMode.get(it) },
            intent.extras!!.keySet().associateWith { intent.extras!!.get(it) })
    }
}
