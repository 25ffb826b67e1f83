// Host side of the start and the tests: starts the stand-in services on this machine (the WMail
// backend replacement with its sign-in stand-ins, and GreenMail with the backend's mailboxes),
// installs the AndroidKeyStore stand-in, and sets the system properties that point the app at them.
// Called before the application is created, so the app's components read these settings.
package stubs

import stubs.backend.BackendServer
import stubs.keystore.AndroidKeyStoreProvider
import stubs.mailserver.MailServer

object Host {
    lateinit var backend: BackendServer
        private set
    lateinit var mail: MailServer
        private set

    @Synchronized
    fun start(): Host {
        if (::backend.isInitialized) return this
        AndroidKeyStoreProvider.install()
        val server = BackendServer()
        mail = MailServer.start(0, 0, 0, 0, server.mailUsers())
        mail.exportSystemProperties()
        // The QQ (app password), Gmail and Outlook (XOAUTH2) presets of EmailProvider on GreenMail's
        // TLS ports; Outlook's SMTP is STARTTLS, so it takes the plain port (wmail.mail.starttlsOptional).
        for (preset in listOf("qq", "gmail", "outlook")) {
            val smtpPort = if (preset == "outlook") mail.smtpPort() else mail.smtpsPort()
            mapOf("wmail.$preset.imapHost" to mail.host(), "wmail.$preset.imapPort" to "${mail.imapsPort()}",
                "wmail.$preset.smtpHost" to mail.host(), "wmail.$preset.smtpPort" to "$smtpPort").forEach(System::setProperty)
        }
        server.setMailServer(mail.host(), mail.smtpPort(), mail.imapPort())
        server.start(0)
        server.settings().forEach { (key, value) -> System.setProperty(key, value) }
        server.trustOAuthCertificate()
        backend = server
        return this
    }
}
