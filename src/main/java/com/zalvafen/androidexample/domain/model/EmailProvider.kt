/*
 * Provider presets as an enum whose constants also carry mutable account state. Each host, port
 * and connection-type getter returns the value stored by configureCustomAccount when there is one,
 * and otherwise the preset default. configureCredentials sets only the address and code. Enum
 * constants exist once per process, so state set on a constant is seen by every user of it until
 * it is overwritten. fromEmail picks a preset from an address suffix, and isCredentialsConfigured
 * reports whether an address and code are both present.
 */
package com.zalvafen.androidexample.domain.model

/**
 * 邮箱供应商预设配置
 *
 * 目前支持 企业微信邮箱、QQ 邮箱、Gmail、Outlook 邮箱、163邮箱、126邮箱 以及自定义邮箱
 *
 * @param displayNameKey 邮箱供应商显示名称的键
 * @param defaultImapHost 默认IMAP服务器地址
 * @param defaultImapPort 默认IMAP服务器端口
 * @param defaultImapConnectionType 默认IMAP连接类型（4 = TLS，2 = STARTTLS）
 * @param defaultSmtpHost 默认SMTP服务器地址
 * @param defaultSmtpPort 默认SMTP服务器端口
 * @param defaultSmtpConnectionType 默认SMTP连接类型（4 = TLS，2 = STARTTLS）
 * @param authenticationMode 认证方式
 */
enum class EmailProvider(
    val displayNameKey: String,
    private val defaultImapHost: String,
    private val defaultImapPort: Int,
    private val defaultImapConnectionType: Int,
    private val defaultSmtpHost: String,
    private val defaultSmtpPort: Int,
    private val defaultSmtpConnectionType: Int,
    val authenticationMode: EmailAuthenticationMode
) {

    WECOM(
        displayNameKey = "provider.wecom",
        defaultImapHost = "imap.exmail.qq.com",
        defaultImapPort = 993,
        defaultImapConnectionType = 4,
        defaultSmtpHost = "smtp.exmail.qq.com",
        defaultSmtpPort = 465,
        defaultSmtpConnectionType = 4,
        authenticationMode = EmailAuthenticationMode.APP_PASSWORD
    ),

    NETEASE_163(
        displayNameKey = "provider.email163",
        defaultImapHost = "imap.163.com",
        defaultImapPort = 993,
        defaultImapConnectionType = 4,
        defaultSmtpHost = "smtp.163.com",
        defaultSmtpPort = 465,
        defaultSmtpConnectionType = 4,
        authenticationMode = EmailAuthenticationMode.APP_PASSWORD
    ),

    /**
     * QQ, GMAIL and OUTLOOK read JVM system properties once, when the enum is initialized.
     * Integer.getInteger falls back to the given default when a property is absent or is not a
     * valid integer.
     */
    QQ(
        displayNameKey = "provider.qq",
        defaultImapHost = System.getProperty("wmail.qq.imapHost") ?: "imap.qq.com",
        defaultImapPort = Integer.getInteger("wmail.qq.imapPort", 993),
        defaultImapConnectionType = 4,
        defaultSmtpHost = System.getProperty("wmail.qq.smtpHost") ?: "smtp.qq.com",
        defaultSmtpPort = Integer.getInteger("wmail.qq.smtpPort", 465),
        defaultSmtpConnectionType = 4,
        authenticationMode = EmailAuthenticationMode.APP_PASSWORD
    ),

    GMAIL(
        displayNameKey = "provider.gmail",
        defaultImapHost = System.getProperty("wmail.gmail.imapHost") ?: "imap.gmail.com",
        defaultImapPort = Integer.getInteger("wmail.gmail.imapPort", 993),
        defaultImapConnectionType = 4,
        defaultSmtpHost = System.getProperty("wmail.gmail.smtpHost") ?: "smtp.gmail.com",
        defaultSmtpPort = Integer.getInteger("wmail.gmail.smtpPort", 465),
        defaultSmtpConnectionType = 4,
        authenticationMode = EmailAuthenticationMode.GOOGLE_OAUTH
    ),

    /**
     * Unlike the other presets, Outlook's SMTP default is port 587 with STARTTLS (type 2), not 465
     * with TLS.
     */
    OUTLOOK(
        displayNameKey = "provider.outlook",
        defaultImapHost = System.getProperty("wmail.outlook.imapHost") ?: "outlook.office365.com",
        defaultImapPort = Integer.getInteger("wmail.outlook.imapPort", 993),
        defaultImapConnectionType = 4,
        defaultSmtpHost = System.getProperty("wmail.outlook.smtpHost") ?: "smtp-mail.outlook.com",
        defaultSmtpPort = Integer.getInteger("wmail.outlook.smtpPort", 587),
        defaultSmtpConnectionType = 2,
        authenticationMode = EmailAuthenticationMode.MICROSOFT_OAUTH
    ),

    NETEASE_126(
        displayNameKey = "provider.email126",
        defaultImapHost = "imap.126.com",
        defaultImapPort = 993,
        defaultImapConnectionType = 4,
        defaultSmtpHost = "smtp.126.com",
        defaultSmtpPort = 465,
        defaultSmtpConnectionType = 4,
        authenticationMode = EmailAuthenticationMode.APP_PASSWORD
    ),

    /**
     * CUSTOM has no usable default host, so imapHost and smtpHost return these empty defaults
     * until configureCustomAccount stores real ones.
     */
    CUSTOM(
        displayNameKey = "provider.other_email",
        defaultImapHost = "",
        defaultImapPort = 993,
        defaultImapConnectionType = 4,
        defaultSmtpHost = "",
        defaultSmtpPort = 587,
        defaultSmtpConnectionType = 2,
        authenticationMode = EmailAuthenticationMode.MANUAL
    );

    /**
     * Written only by configureCredentials or configureCustomAccount, because the setter is
     * private.
     */
    var emailAddress: String? = null
        private set

    var authorizationCode: String? = null
        private set

    /**
     * A null override means "use the preset default". Only configureCustomAccount writes these,
     * and nothing here resets them to null.
     */
    private var customImapHost: String? = null
    private var customImapPort: Int? = null
    private var customImapConnectionType: Int? = null
    private var customSmtpHost: String? = null
    private var customSmtpPort: Int? = null
    private var customSmtpConnectionType: Int? = null

    /**
     * Example: after configureCustomAccount on CUSTOM with imapPort 143, imapPort returns 143 and
     * imapConnectionType returns 2, both taken from the overrides.
     */
    val imapHost: String
        get() = customImapHost ?: defaultImapHost

    val imapPort: Int
        get() = customImapPort ?: defaultImapPort

    val imapConnectionType: Int
        get() = customImapConnectionType ?: defaultImapConnectionType

    val smtpHost: String
        get() = customSmtpHost ?: defaultSmtpHost

    val smtpPort: Int
        get() = customSmtpPort ?: defaultSmtpPort

    val smtpConnectionType: Int
        get() = customSmtpConnectionType ?: defaultSmtpConnectionType

    /**
     * Trims both values and leaves server overrides untouched, so on CUSTOM it keeps any hosts and
     * ports stored earlier. It works on any constant.
     */
    fun configureCredentials(email: String, authorizationCode: String) {
        emailAddress = email.trim()
        this.authorizationCode = authorizationCode.trim()
    }

    /**
     * require throws IllegalArgumentException before any field changes if this is not CUSTOM. The
     * password is stored untrimmed, so surrounding spaces are kept. This differs from
     * configureCredentials, which trims the code.
     */
    fun configureCustomAccount(config: CustomMailAccountConfig) {
        require(this == CUSTOM) { "Custom server settings can only be applied to CUSTOM" }
        emailAddress = config.email.trim()
        authorizationCode = config.password
        customImapHost = config.imapHost.trim()
        customImapPort = config.imapPort
        customImapConnectionType = config.imapConnectionType
        customSmtpHost = config.smtpHost.trim()
        customSmtpPort = config.smtpPort
        customSmtpConnectionType = config.smtpConnectionType
    }

    /**
     * Among the presets, only GMAIL and OUTLOOK make this true.
     */
    val usesOAuthAuthentication: Boolean
        get() = authenticationMode == EmailAuthenticationMode.GOOGLE_OAUTH ||
            authenticationMode == EmailAuthenticationMode.MICROSOFT_OAUTH

    /**
     * Both values must be non-null and contain at least one non-whitespace character.
     */
    val isCredentialsConfigured: Boolean
        get() = !emailAddress.isNullOrBlank() && !authorizationCode.isNullOrBlank()

    // True when either the IMAP host or the address's domain is the W-Mail host
    val usesWMailAttachmentHeader: Boolean
        get() {
            if (imapHost.equals("mail.wmail.example", ignoreCase = true)) return true
            // With no '@', substringAfterLast returns the whole address, which is then compared as
            // the domain. A null address gives false.
            return emailAddress?.substringAfterLast('@')?.equals("mail.wmail.example", ignoreCase = true) == true
        }

    companion object {
        fun fromEmail(email: String): EmailProvider? = when {
            email.trim().endsWith("@qq.com", ignoreCase = true) -> QQ
            email.trim().endsWith("@163.com", ignoreCase = true) -> NETEASE_163
            email.trim().endsWith("@126.com", ignoreCase = true) -> NETEASE_126
            email.trim().endsWith("@gmail.com", ignoreCase = true) -> GMAIL
            // All four Microsoft consumer domains map to the single OUTLOOK preset.
            email.trim().endsWith("@outlook.com", ignoreCase = true) ||
                email.trim().endsWith("@hotmail.com", ignoreCase = true) ||
                email.trim().endsWith("@live.com", ignoreCase = true) ||
                email.trim().endsWith("@msn.com", ignoreCase = true) -> OUTLOOK
            else -> null
        }
    }

    /**
     * Shows the configured address, or the constant's name when the address is null or blank.
     */
    override fun toString(): String = emailAddress.orEmpty().ifBlank { name }
}
