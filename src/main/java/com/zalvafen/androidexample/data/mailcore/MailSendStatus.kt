/*
 * States of sending a mail: in progress, done, or failed with a message.
 */
package com.zalvafen.androidexample.data.mailcore

sealed interface MailSendStatus {
    data object Sending : MailSendStatus
    data object Success : MailSendStatus
    data class Failure(val message: String, val savedToFailedMail: Boolean = false) : MailSendStatus
}
