package com.zalvafen.androidexample.contacts

import com.icegreen.greenmail.util.GreenMailUtil
import com.zalvafen.androidexample.data.business.BusinessComponent
import com.zalvafen.androidexample.signIn
import com.zalvafen.androidexample.presentation.viewmodel.selectableLoginAccounts
import jakarta.mail.Message
import stubs.Host

const val ALICE = "alice@mail.wmail.example"

/** Logs in with email and password through the steps the login flow (LoginViewModel) runs. */
fun logIn(email: String = ALICE, password: String = "Alice@2024") {
    // With several accounts the user picks the one just logged in, which needs no switch.
    signIn(email, password).selectableLoginAccounts().first { it.email == email }
    BusinessComponent.syncDirectoryInBackground()
}

/** Delivers a mail into [to]'s GreenMail inbox; [cc] adds a further participant. */
fun deliver(from: String, to: String, subject: String, cc: String? = null) {
    val message = GreenMailUtil.createTextEmail(to, from, subject, "Body of $subject", Host.mail.greenMail().smtp.serverSetup)
    cc?.let { message.addRecipients(Message.RecipientType.CC, it) }
    Host.mail.greenMail().userManager.getUserByEmail(to).deliver(message)
}
