/*
 * Holds one shared MailSessionManager, created lazily by getInstance, which owns five IMAPSession
 * objects, the active EmailProvider, the selected message and the cached special-folder paths. The
 * three activation methods all follow the same order: store credentials on the provider, switch
 * activeProvider, clear the selection, reset the folder caches, recreate the sessions, then
 * configure all five sessions for either password or XOAuth2 authentication. logout runs the same
 * reset, but points back to NETEASE_163 with empty credentials. The folder setters turn blank
 * input into "unchanged" for the inbox and into null for the others, so a null path tells callers
 * a folder lookup is still needed.
 */
package com.zalvafen.androidexample.data.mailcore

import android.util.Log
import com.zalvafen.AuthType
import com.zalvafen.IMAPMessage
import com.zalvafen.IMAPSession
import com.zalvafen.androidexample.domain.model.CustomMailAccountConfig
import com.zalvafen.androidexample.domain.model.EmailAuthenticationMode
import com.zalvafen.androidexample.domain.model.EmailProvider

/**
 * 全局会话管理器：维护已激活账户的 provider 身份，
 * 并持有多个独立的 IMAPSession 实例（收件列表、邮件正文、IDLE、事件通知各一个），
 * 避免并发操作相互阻塞。同时缓存收件箱、垃圾箱、草稿箱、发件箱、废件箱的文件夹路径。
 */
class MailSessionManager private constructor() {

    // 通用 IMAP 会话（用于文件夹查询、邮件追加等操作）
    var imapSession: IMAPSession = IMAPSession()
    // 收件列表专用 IMAP 会话
    var mailListImapSession: IMAPSession = IMAPSession()
        private set
    // 邮件正文专用 IMAP 会话
    var mailBodyImapSession: IMAPSession = IMAPSession()
        private set
    // IMAP IDLE 专用 IMAP 会话
    var mailIdleImapSession: IMAPSession = IMAPSession()
        private set
    // 邮箱事件通知专用 IMAP 会话
    var mailEventImapSession: IMAPSession = IMAPSession()
        private set
    /**
     * This is the provider used before any activation. Both init and logout configure the sessions
     * from it, so a new or logged-out manager targets this provider's IMAP host.
     */
    var activeProvider: EmailProvider = EmailProvider.NETEASE_163
        private set
    /**
     * Derived on every read; returns "" when the provider has no email address.
     */
    val currentAccountEmail: String
        get() = activeProvider.emailAddress.orEmpty()

    // 当前选中的待详情消息；null 表示未选中
    var selectedMessage: IMAPMessage? = null
    // 当前选中消息所在的文件夹路径，FETCH 正文时需要与消息搭配使用
    var selectedMessageFolderPath: String? = null
    // 标记当前选中消息是否来自星标文件夹
    var selectedMessageFromStarredFolder: Boolean = false
    // 收件箱路径，空白值会被忽略
    var inboxFolderPath: String = "INBOX"
        set(value) {
            // A blank assignment is ignored, so the previous value stays; for example, assigning "
            // " to a fresh manager leaves "INBOX".
            if (value.isNotBlank()) {
                field = value
            }
        }
    // 缓存各特殊文件夹的路径，空白值按未识别处理，
    // 避免每次发邮件/存草稿时重复查询文件夹列表
    var draftsFolderPath: String? = null
        set(value) {
            // Blank strings are stored as null, so "" and null both mean the folder has not been
            // identified yet.
            field = value?.takeIf { it.isNotBlank() }
        }
    var sentFolderPath: String? = null
        set(value) {
            field = value?.takeIf { it.isNotBlank() }
        }
    var trashFolderPath: String? = null
        set(value) {
            field = value?.takeIf { it.isNotBlank() }
        }
    var junkFolderPath: String? = null
        set(value) {
            field = value?.takeIf { it.isNotBlank() }
        }

    /**
     * Kotlin runs initializers in source order, so this block runs after all five sessions and
     * activeProvider exist; moving it above those declarations would make it read uninitialized
     * fields.
     */
    init {
        configurePasswordSession(activeProvider)
    }

    /**
     * 仅取消当前活动的 IMAP 操作，不清理会话身份和选中消息。
     */
    fun cancelPendingOperations() {
        // Cancels only the operations on the current session instances; the provider, the
        // selection and the folder caches are left as they are.
        imapSession.cancelAllOperations()
        cancelMailListSessions()
    }

    /**
     * 取消收件列表相关会话上的活动操作。
     */
    fun cancelMailListSessions() {
        mailListImapSession.cancelAllOperations()
        mailBodyImapSession.cancelAllOperations()
        mailIdleImapSession.cancelAllOperations()
        mailEventImapSession.cancelAllOperations()
    }

    /**
     * 清除当前选中的邮件引用和路径信息，切换账户时也会调用。
     */
    fun clearSelectedMessage() {
        selectedMessage = null
        selectedMessageFolderPath = null
        selectedMessageFromStarredFolder = false
    }

    /**
     * 登出当前账户：取消所有 IMAP 操作、清空所有路径缓存，
     * 并将账户身份重置为默认状态（密码型、无凭证），最后重新创建会话对象。
     */
    fun logout() {
        // Operations are cancelled here, and recreateImapSessions cancels the same instances again
        // before replacing them.
        cancelPendingOperations()
        clearSelectedMessage()
        inboxFolderPath = "INBOX"
        draftsFolderPath = null
        sentFolderPath = null
        trashFolderPath = null
        junkFolderPath = null
        // Wipes the credentials on the outgoing provider object itself, so it no longer holds the
        // email or the code after the reference switches to the default.
        activeProvider.configureCredentials(email = "", authorizationCode = "")
        activeProvider = EmailProvider.NETEASE_163
        // Fresh sessions are created before they are configured, so settings left on the old
        // instances, such as an OAuth2 token, are not reused.
        recreateImapSessions()
        configurePasswordSession(activeProvider)
    }

    /**
     * 激活密码/授权码型邮箱账户，将凭证写入 EmailProvider，并重建五个 IMAP 会话为密码认证模式。
     * 切换 provider 时同步重置文件夹路径缓存。
     */
    fun activatePasswordAccount(
        provider: EmailProvider,
        email: String,
        authorizationCode: String,
    ): Boolean {
        // Any provider whose mode is not APP_PASSWORD is refused with false, before any state is
        // touched.
        if (provider.authenticationMode != EmailAuthenticationMode.APP_PASSWORD) {
            return false
        }
        // Logs only whether a credential is present and its length, never its value.
        Log.i(
            TAG,
            "激活密码类邮箱会话: provider=${provider.name}, email=${email.trim()}, credentialPresent=${authorizationCode.isNotBlank()}, credentialLength=${authorizationCode.length}",
        )
        provider.configureCredentials(email = email, authorizationCode = authorizationCode)
        activeProvider = provider
        clearSelectedMessage()
        inboxFolderPath = "INBOX"
        draftsFolderPath = null
        sentFolderPath = null
        trashFolderPath = null
        junkFolderPath = null
        // Sessions are rebuilt after activeProvider and the credentials are set, so
        // configurePasswordSession reads the new account's values.
        recreateImapSessions()
        configurePasswordSession(provider)
        return true
    }

    /**
     * 激活用户自定义 IMAP/SMTP 账户，将自定义收发信配置写入 CUSTOM provider，
     * 并重建五个 IMAP 会话为密码认证模式。
     */
    fun activateCustomAccount(config: CustomMailAccountConfig) {
        Log.i(
            TAG,
            "激活自定义邮箱会话: email=${config.email.trim()}, credentialPresent=${config.password.isNotBlank()}, credentialLength=${config.password.length}, imapHost=${config.imapHost}, imapPort=${config.imapPort}, smtpHost=${config.smtpHost}, smtpPort=${config.smtpPort}",
        )
        // The user's configuration is written into EmailProvider.CUSTOM before it becomes active;
        // from then on it is configured like any password provider.
        EmailProvider.CUSTOM.configureCustomAccount(config)
        activeProvider = EmailProvider.CUSTOM
        clearSelectedMessage()
        inboxFolderPath = "INBOX"
        draftsFolderPath = null
        sentFolderPath = null
        trashFolderPath = null
        junkFolderPath = null
        recreateImapSessions()
        configurePasswordSession(EmailProvider.CUSTOM)
    }

    /**
     * 激活 OAuth 认证账户，写入 access_token 并重建五个 IMAP 会话为 OAuth2 模式。
     * 与密码型相同，同时重置所有文件夹路径缓存。
     */
    fun configureOAuthSession(
        provider: EmailProvider,
        email: String,
        accessToken: String,
    ) {
        // A non-OAuth provider throws IllegalArgumentException before anything is changed.
        if (!provider.usesOAuthAuthentication) {
            throw IllegalArgumentException("Only OAuth providers can be configured through configureOAuthSession()")
        }
        // The access token is passed through the authorizationCode parameter of
        // configureCredentials.
        provider.configureCredentials(email = email, authorizationCode = accessToken)
        Log.i(
            TAG,
            "激活 OAuth 邮箱会话: provider=${provider.name}, email=${email.trim()}, tokenPresent=${accessToken.isNotBlank()}, tokenLength=${accessToken.length}, imapHost=${provider.imapHost}, imapPort=${provider.imapPort}, authType=${AuthType.AuthTypeXOAuth2}",
        )
        activeProvider = provider
        clearSelectedMessage()
        inboxFolderPath = "INBOX"
        draftsFolderPath = null
        sentFolderPath = null
        trashFolderPath = null
        junkFolderPath = null
        recreateImapSessions()
        // Each session gets the XOAuth2 setup directly; the password-mode helper is not called
        // here, so its summary log line is not written.
        configureOAuthSession(imapSession, provider, email, accessToken)
        configureOAuthSession(mailListImapSession, provider, email, accessToken)
        configureOAuthSession(mailBodyImapSession, provider, email, accessToken)
        configureOAuthSession(mailIdleImapSession, provider, email, accessToken)
        configureOAuthSession(mailEventImapSession, provider, email, accessToken)
    }

    /**
     * 取消现有操作后重新创建五个 IMAP 会话实例。
     */
    private fun recreateImapSessions() {
        // Cancels work on the old instances before dropping them, so operations started on
        // replaced sessions are stopped.
        cancelPendingOperations()
        imapSession = IMAPSession()
        mailListImapSession = IMAPSession()
        mailBodyImapSession = IMAPSession()
        mailIdleImapSession = IMAPSession()
        mailEventImapSession = IMAPSession()
    }

    /**
     * 将 provider 的服务器配置应用到全部五个 IMAP 会话，
     * 并输出日志记录完成状态和凭证长度（用于调试连接问题）。
     */
    private fun configurePasswordSession(provider: EmailProvider) {
        // All five sessions get identical settings. The log reports a credential length of 0 when
        // authorizationCode is null.
        configurePasswordSession(imapSession, provider)
        configurePasswordSession(mailListImapSession, provider)
        configurePasswordSession(mailBodyImapSession, provider)
        configurePasswordSession(mailIdleImapSession, provider)
        configurePasswordSession(mailEventImapSession, provider)
        Log.i(
            TAG,
            "配置 IMAP 会话: provider=${provider.name}, host=${provider.imapHost}, port=${provider.imapPort}, connectionType=${provider.imapConnectionType}, authType=${AuthType.AuthTypeSASLNone}, email=${provider.emailAddress.orEmpty()}, credentialConfigured=${provider.isCredentialsConfigured}, credentialLength=${provider.authorizationCode?.length ?: 0}",
        )
    }

    /**
     * 配置单个 IMAPSession 为账号密码认证模式：
     * 设置用户名（邮箱地址）、授权码、服务器地址/端口、连接类型，
     * 并清除 OAuth2 Token 防止前一个 OAuth 账户的凭证残留。
     */
    private fun configurePasswordSession(
        session: IMAPSession,
        provider: EmailProvider,
    ) {
        // The token is emptied first, so a session configured for SASLNone carries no XOAuth2
        // token.
        session.setOAuth2Token("")
        session.setAuthType(AuthType.AuthTypeSASLNone)
        session.setUsername(provider.emailAddress)
        session.setPassword(provider.authorizationCode)
        session.setHostname(provider.imapHost)
        session.setPort(provider.imapPort)
        session.setConnectionType(provider.imapConnectionType)
    }

    /**
     * 配置单个 IMAPSession 为 OAuth2 认证模式：
     * 用户名设为邮箱地址，密码置空，将 token 写入 OAuth2Token 字段。
     */
    private fun configureOAuthSession(
        session: IMAPSession,
        provider: EmailProvider,
        email: String,
        accessToken: String,
    ) {
        // The username comes from the email argument rather than provider.emailAddress, and the
        // password is set to empty.
        session.setUsername(email)
        session.setPassword("")
        session.setOAuth2Token(accessToken)
        session.setAuthType(AuthType.AuthTypeXOAuth2)
        session.setHostname(provider.imapHost)
        session.setPort(provider.imapPort)
        session.setConnectionType(provider.imapConnectionType)
    }

    companion object {
        private const val TAG = "MailSessionManager"
        // 单例实例，首次调用 getInstance 时创建
        private var instance: MailSessionManager? = null

        /**
         * 获取 MailSessionManager 单例实例，首次调用时创建。
         * 非线程安全：多线程首次并发调用可能存在竞态窗口（instance 为 null 时两个线程同时创建）。
         * @return 全局唯一的 MailSessionManager 实例
         */
        fun getInstance(): MailSessionManager {
            // No locking is used; after the first creation, every call returns the same object.
            if (instance == null) {
                instance = MailSessionManager()
            }
            // On a single thread, `!!` cannot throw here, because the branch above assigns
            // instance whenever it is null.
            return instance!!
        }
    }
}
