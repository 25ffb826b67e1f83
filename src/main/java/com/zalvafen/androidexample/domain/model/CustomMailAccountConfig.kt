/*
 * Holds a manually entered mail account and derives each connection type from its port. Only the
 * implicit-TLS ports 993 for IMAP and 465 for SMTP give 4; any other port gives 2.
 */
package com.zalvafen.androidexample.domain.model

data class CustomMailAccountConfig(
    val email: String,
    val password: String,
    val imapHost: String,
    val imapPort: Int,
    val smtpHost: String,
    val smtpPort: Int
) {
    // 4 = TLS, 2 = STARTTLS
    val imapConnectionType: Int
        get() = if (imapPort == IMAP_TLS_PORT) {
            4
        } else {
            2
        }

    /**
     * Same rule as IMAP: SMTP port 465 gives 4, while 587 or 25 gives 2.
     */
    val smtpConnectionType: Int
        get() = if (smtpPort == SMTP_TLS_PORT) {
            4
        } else {
            2
        }

    private companion object {
        const val IMAP_TLS_PORT = 993
        const val SMTP_TLS_PORT = 465
    }
}
