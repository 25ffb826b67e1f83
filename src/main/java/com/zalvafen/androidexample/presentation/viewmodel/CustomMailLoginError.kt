/*
 * Lists the validation and connection errors for a custom mail login, each paired with the key the
 * UI looks up to show its message.
 */
package com.zalvafen.androidexample.presentation.viewmodel

/**
 * 自定义第三方登录输入校验错误。
 */
internal enum class CustomMailLoginError(val messageKey: String) {
    INVALID_EMAIL("login.error.email_invalid"),
    EMPTY_PASSWORD("settings.third_party.error.password_empty"),
    EMPTY_SERVER("login.error.custom_server_empty"),
    INVALID_PORT("settings.third_party.error.port_invalid"),
    IMAP_CONNECTION_FAILED("settings.third_party.error.imap_failed"),
    SMTP_CONNECTION_FAILED("settings.third_party.error.smtp_failed")
}
