/*
 * Starts a custom mail session on the IO dispatcher. It trims and checks the email, fetches the
 * protocol credential through NetworkExecutor, and checks the credential's id and ciphertext. It
 * then hands the decrypted password, with the configured host and ports, to MailSessionManager.
 * Every failure returns an ApiResult.Failure except coroutine cancellation, which is rethrown.
 */
package com.zalvafen.androidexample.data.business.mailgate

import com.zalvafen.androidexample.data.mailcore.MailSessionManager
import com.zalvafen.androidexample.data.network.ApiResult
import com.zalvafen.androidexample.data.network.NetworkExecutor
import com.zalvafen.androidexample.domain.model.CustomMailAccountConfig
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WMailMailGateRepository(
    private val service: WMailMailGateApiService,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : WMailMailGateGateway {

    override suspend fun initializeMailSession(email: String): ApiResult<Unit> = withContext(ioDispatcher) {
        val normalizedEmail = email.trim()
        if (normalizedEmail.isEmpty()) {
            return@withContext ApiResult.Failure(
                code = CODE_INVALID_EMAIL,
                message = "Login response email is empty"
            )
        }

        val credentialResult = NetworkExecutor.executeNonNull {
            service.getProtocolCredential()
        }
        // A network failure is returned unchanged, so callers see NetworkExecutor's code rather
        // than one of this class's codes.
        val credential = when (credentialResult) {
            is ApiResult.Success -> credentialResult.data
            is ApiResult.Failure -> return@withContext credentialResult
        }

        val protocolId = credential.id?.trim().orEmpty()
        val protocolCiphertext = credential.passwordCiphertext?.trim().orEmpty()
        // Whitespace-only values count as missing because of the trim; the credential's username
        // is neither checked nor used.
        if (protocolId.isEmpty() || protocolCiphertext.isEmpty()) {
            return@withContext ApiResult.Failure(
                code = CODE_INVALID_CREDENTIAL,
                message = "Protocol credential response is invalid"
            )
        }

        // Decryption errors such as a wrong prefix, a non-UUID id or a failed tag check end up in
        // the generic catch as CODE_INITIALIZATION_FAILED.
        try {
            val protocolPassword = WMailProtocolCredentialCipher.decrypt(
                id = protocolId,
                passwordCiphertext = protocolCiphertext
            )
            MailSessionManager.getInstance().activateCustomAccount(
                CustomMailAccountConfig(
                    email = normalizedEmail,
                    password = protocolPassword,
                    imapHost = MAIL_HOST,
                    imapPort = IMAP_PORT,
                    smtpHost = MAIL_HOST,
                    smtpPort = SMTP_PORT
                )
            )
            ApiResult.Success(Unit)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            ApiResult.Failure(
                code = CODE_INITIALIZATION_FAILED,
                message = exception.message.orEmpty(),
                cause = exception
            )
        }
    }

    companion object {
        const val CODE_INVALID_EMAIL = -2201
        const val CODE_INVALID_CREDENTIAL = -2202
        const val CODE_INITIALIZATION_FAILED = -2203

        /**
         * Read once when the companion initialises; system properties override the defaults, and
         * IMAP and SMTP share one host.
         */
        private val MAIL_HOST = System.getProperty("wmail.mail.host") ?: "mail.company.example"
        private val IMAP_PORT = System.getProperty("wmail.mail.imapPort")?.toInt() ?: 993
        private val SMTP_PORT = System.getProperty("wmail.mail.smtpPort")?.toInt() ?: 587
    }
}
