package com.zalvafen.androidexample.contacts

import com.icegreen.greenmail.util.GreenMailUtil
import com.zalvafen.androidexample.data.business.BusinessComponent
import com.zalvafen.androidexample.data.network.ApiResult
import com.zalvafen.androidexample.presentation.viewmodel.selectableLoginAccounts
import jakarta.mail.Message
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import stubs.Host

const val ALICE = "alice@mail.wmail.example"

/** Logs in with email and password through the steps the login flow (LoginViewModel) runs. */
fun logIn(email: String = ALICE, password: String = "Alice@2024") = runBlocking {
    val login = BusinessComponent.loginRepository.loginByEmailPassword(email, password) as ApiResult.Success
    val accounts = BusinessComponent.loginRepository.getAccountList() as ApiResult.Success
    // With several accounts the user picks the one just logged in, which needs no switch.
    val account = accounts.data.selectableLoginAccounts().first { it.tenantEmailId == login.data.tenantEmailId }
    BusinessComponent.syncDirectoryInBackground()
    val session = BusinessComponent.mailGateRepository.initializeMailSession(login.data.email ?: account.email!!)
    assertTrue("$session", session is ApiResult.Success)
    assertTrue(BusinessComponent.sessionStore.confirmCurrentSession())
}

/** Delivers a mail into [to]'s GreenMail inbox; [cc] adds a further participant. */
fun deliver(from: String, to: String, subject: String, cc: String? = null) {
    val message = GreenMailUtil.createTextEmail(to, from, subject, "Body of $subject", Host.mail.greenMail().smtp.serverSetup)
    cc?.let { message.addRecipients(Message.RecipientType.CC, it) }
    Host.mail.greenMail().userManager.getUserByEmail(to).deliver(message)
}
