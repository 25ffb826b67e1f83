package com.zalvafen.androidexample.presentation.viewmodel

import android.util.Patterns
import com.zalvafen.androidexample.domain.model.CustomMailAccountConfig

/**
 * The fields of the custom IMAP/SMTP login form, ports as typed.
 */
internal data class CustomMailLoginRequest(
    val email: String,
    val password: String,
    val imapServer: String,
    val imapPort: String,
    val smtpServer: String,
    val smtpPort: String
) {
    /**
     * Checks the fields in form order; gives the first error, else the account config.
     */
    fun toAccountConfig(): CustomMailLoginValidation {
        val imapPortNumber = imapPort.trim().toIntOrNull()
        val smtpPortNumber = smtpPort.trim().toIntOrNull()
        val error = when {
            !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches() -> CustomMailLoginError.INVALID_EMAIL
            password.isEmpty() -> CustomMailLoginError.EMPTY_PASSWORD
            imapServer.isBlank() || smtpServer.isBlank() -> CustomMailLoginError.EMPTY_SERVER
            imapPortNumber !in 1..65535 || smtpPortNumber !in 1..65535 -> CustomMailLoginError.INVALID_PORT
            else -> return CustomMailLoginValidation(
                config = CustomMailAccountConfig(
                    email.trim(), password, imapServer.trim(), imapPortNumber!!, smtpServer.trim(), smtpPortNumber!!
                )
            )
        }
        return CustomMailLoginValidation(error = error)
    }
}

/**
 * Either the validation error or the config to check, never both.
 */
internal data class CustomMailLoginValidation(
    val config: CustomMailAccountConfig? = null,
    val error: CustomMailLoginError? = null
)
