/*
 * Records linked mail accounts in LinkedMailStore and turns a stored record back into a configured
 * EmailProvider or a live MailSessionManager session. The save methods configure the provider in
 * memory first, then persist a LinkedMail whose mark holds the app password, OAuth access token or
 * custom-server password. Restore, activate and remove read the active or matching record and pass
 * it through activateSession, which picks the session call for that provider. configureProvider
 * and activateSession resolve the provider by the same rules, so records that one rejects the
 * other also rejects.
 */
package com.zalvafen.androidexample.data.local

import android.content.Context
import android.util.Log

import com.zalvafen.androidexample.data.mailcore.LinkedMail
import com.zalvafen.androidexample.data.mailcore.MailSessionManager
import com.zalvafen.androidexample.domain.model.CustomMailAccountConfig
import com.zalvafen.androidexample.domain.model.EmailAuthenticationMode
import com.zalvafen.androidexample.domain.model.EmailProvider

/**
 * Saves linked mail accounts and restores their MailCore sessions.
 */
object MailAccountStore {
    private const val TAG = "MailAccountStore"

    fun saveCredentials(
        context: Context,
        provider: EmailProvider,
        email: String = provider.emailAddress.orEmpty(),
        authorizationCode: String = provider.authorizationCode.orEmpty()
    ) {
        Log.i(
            TAG,
            "保存密码类账号: provider=${provider.name}, email=${email.trim()}, " +
                "credentialPresent=${authorizationCode.isNotBlank()}, credentialLength=${authorizationCode.length}"
        )
        if (provider.authenticationMode == EmailAuthenticationMode.APP_PASSWORD &&
            email.isNotBlank() &&
            authorizationCode.isNotBlank()
        ) {
            val normalizedEmail = email.trim()
            val normalizedCredential = authorizationCode.trim()
            provider.configureCredentials(normalizedEmail, normalizedCredential)
            LinkedMailStore.getInstance(context)
                .save(LinkedMail(normalizedEmail, normalizedCredential, provider.name))
        }
    }

    /**
     * Unlike the other save paths this one has no guard: it always configures CUSTOM and saves,
     * trimming the email and hosts but storing the password exactly as entered.
     */
    fun saveCustomCredentials(context: Context, config: CustomMailAccountConfig) {
        Log.i(
            TAG,
            "保存自定义账号: email=${config.email.trim()}, credentialPresent=${config.password.isNotBlank()}, " +
                "credentialLength=${config.password.length}, imapHost=${config.imapHost}, " +
                "imapPort=${config.imapPort}, smtpHost=${config.smtpHost}, smtpPort=${config.smtpPort}"
        )
        val provider = EmailProvider.CUSTOM
        provider.configureCustomAccount(config)
        LinkedMailStore.getInstance(context).save(
            LinkedMail(
                mail = config.email.trim(),
                mark = config.password,
                providerKey = provider.name,
                imapHost = config.imapHost.trim(),
                imapPort = config.imapPort,
                smtpHost = config.smtpHost.trim(),
                smtpPort = config.smtpPort
            )
        )
    }

    /**
     * Only providers whose usesOAuthAuthentication is true are accepted, and only with a non-blank
     * email and token. The email is trimmed, but the token is stored as given.
     */
    fun saveOAuthCredentials(
        context: Context,
        provider: EmailProvider,
        email: String,
        accessToken: String
    ) {
        Log.i(
            TAG,
            "保存 OAuth 账号: provider=${provider.name}, email=${email.trim()}, " +
                "tokenPresent=${accessToken.isNotBlank()}, tokenLength=${accessToken.length}"
        )
        if (provider.usesOAuthAuthentication && email.isNotBlank() && accessToken.isNotBlank()) {
            provider.configureCredentials(email.trim(), accessToken)
            LinkedMailStore.getInstance(context).save(LinkedMail(email.trim(), accessToken, provider.name))
        }
    }

    fun allAccounts(context: Context): List<LinkedMail> =
        LinkedMailStore.getInstance(context).all()

    fun clearCredentials(context: Context) {
        LinkedMailStore.getInstance(context).clear()
    }

    /**
     * Configures the provider for the active record without opening a session. Returns null when
     * no record is active or configureProvider rejects the record.
     */
    fun restoreEmailProvider(context: Context): EmailProvider? {
        val store = LinkedMailStore.getInstance(context)
        val account = store.active()
        Log.i(
            TAG,
            "读取当前账号配置: email=${account?.mail.orEmpty()}, provider=${account?.providerKey}, " +
                "credentialPresent=${!account?.mark.isNullOrBlank()}, " +
                "credentialLength=${account?.mark?.length ?: 0}"
        )
        return account?.let(::configureProvider)
    }

    /**
     * Returns false when no record is active; otherwise the result is whatever activateSession
     * reports.
     */
    fun restoreActiveSession(context: Context): Boolean {
        val store = LinkedMailStore.getInstance(context)
        val account = store.active()
        if (account == null) {
            Log.w(TAG, "恢复当前会话失败: 没有激活账号记录")
            return false
        }
        val restored = activateSession(account)
        Log.i(
            TAG,
            "恢复当前会话: email=${account.mail}, provider=${account.providerKey}, " +
                "credentialPresent=${account.mark.isNotBlank()}, credentialLength=${account.mark.length}, " +
                "restored=$restored"
        )
        return restored
    }

    /**
     * The session is switched before the store marks the record active, so a failed session
     * attempt returns false without calling store.activate.
     */
    fun activateAccount(context: Context, email: String): Boolean {
        val store = LinkedMailStore.getInstance(context)
        val account = store.find(email) ?: return false
        if (!activateSession(account)) return false
        return store.activate(account.mail)
    }

    /**
     * For an unknown email the result reports nothing removed, and only the remaining-accounts
     * flag is read from the store.
     */
    fun removeAccount(context: Context, email: String): MailAccountRemovalResult {
        val store = LinkedMailStore.getInstance(context)
        val account = store.find(email)
            ?: return MailAccountRemovalResult(
                false,
                false,
                store.all().isNotEmpty()
            )
        val removedActiveAccount = account.isActive
        // delete returns the record to fall back on, or null; that record is used only when the
        // deleted one was active.
        val nextAccount = store.delete(account.mail)
        val hasRemainingAccounts = nextAccount != null || store.all().isNotEmpty()
        var sessionActivated = false

        // Removing an inactive record leaves the current session alone. Removing the active one
        // switches to nextAccount, and if there is none or its activation fails, the session
        // manager is logged out.
        if (removedActiveAccount) {
            if (nextAccount != null) {
                sessionActivated = activateSession(nextAccount)
            }
            if (!sessionActivated) {
                MailSessionManager.getInstance().logout()
            }
        }

        return MailAccountRemovalResult(
            true,
            removedActiveAccount,
            hasRemainingAccounts
        )
    }

    /**
     * Resolves the provider in three steps: the stored providerKey through valueOf, else CUSTOM
     * when the record has custom server settings, else EmailProvider.fromEmail. If all three give
     * null, the record is rejected.
     */
    private fun configureProvider(account: LinkedMail): EmailProvider? {
        if (account.mark.isBlank()) return null
        val provider = runCatching { EmailProvider.valueOf(account.providerKey) }.getOrNull()
            ?: if (account.hasCustomServerSettings()) {
                EmailProvider.CUSTOM
            } else {
                EmailProvider.fromEmail(account.mail)
            }
            ?: return null
        if (provider == EmailProvider.CUSTOM) {
            // A CUSTOM record without server settings cannot be configured, so it is rejected even
            // when its key names CUSTOM.
            if (!account.hasCustomServerSettings()) return null
            provider.configureCustomAccount(account.toCustomConfig())
        } else {
            provider.configureCredentials(account.mail, account.mark)
        }
        return provider
    }

    /**
     * Resolves the provider the same way as configureProvider, then picks the session call for it.
     * The when has no else branch, so any new EmailProvider constant needs a branch here before
     * the code compiles.
     */
    private fun activateSession(account: LinkedMail): Boolean {
        if (account.mark.isBlank()) return false
        val manager = MailSessionManager.getInstance()
        val provider = runCatching { EmailProvider.valueOf(account.providerKey) }.getOrNull()
            ?: if (account.hasCustomServerSettings()) {
                EmailProvider.CUSTOM
            } else {
                EmailProvider.fromEmail(account.mail)
            }
            ?: return false
        return when (provider) {
            EmailProvider.CUSTOM -> {
                if (account.hasCustomServerSettings()) {
                    manager.activateCustomAccount(account.toCustomConfig())
                    true
                } else {
                    false
                }
            }
            // GMAIL and OUTLOOK treat mark as an OAuth access token and report success without
            // checking any session result.
            EmailProvider.GMAIL, EmailProvider.OUTLOOK -> {
                manager.configureOAuthSession(provider, account.mail, account.mark)
                true
            }
            // Password providers pass mark as the password, and the manager's own Boolean becomes
            // the result.
            EmailProvider.WECOM,
            EmailProvider.NETEASE_163,
            EmailProvider.QQ,
            EmailProvider.NETEASE_126 -> manager.activatePasswordAccount(
                provider,
                account.mail,
                account.mark
            )
        }
    }

    /**
     * Rebuilds the custom config from the stored fields, so restore and activation work from the
     * values that were saved.
     */
    private fun LinkedMail.toCustomConfig(): CustomMailAccountConfig = CustomMailAccountConfig(
        email = mail,
        password = mark,
        imapHost = imapHost,
        imapPort = imapPort,
        smtpHost = smtpHost,
        smtpPort = smtpPort
    )
}
