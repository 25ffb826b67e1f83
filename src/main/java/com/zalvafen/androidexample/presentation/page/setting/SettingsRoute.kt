/*
 * Holds the settings navigation route patterns, whose placeholders sit in braces, plus builders
 * that fill those placeholders for concrete destinations. The *_ARGUMENT constants name the
 * placeholders, so a pattern and its argument names must change together.
 */
package com.zalvafen.androidexample.presentation.page.setting

import android.net.Uri

import com.zalvafen.androidexample.domain.model.EmailProvider

/** 设置模块子路由表 + 带参路由 builder。 */
internal object SettingsRoute {
    const val AUTHORIZATION_CODE_EMAIL_LOGIN =
        "settings/account-management/add-third-party-email/app-password/{provider}"
    const val PROVIDER_ARGUMENT = "provider"
    const val ADD_OTHER_EMAIL =
        "settings/account-management/add-third-party-email/other"
    const val EMAIL_USER_SETTINGS =
        "settings/account-management/user/{tenantId}/{tenantEmailId}/{userId}/{email}"
    const val EMAIL_SIGNATURE =
        "settings/account-management/user/{email}/signature"
    const val CHANGE_PASSWORD =
        "settings/account-management/user/{email}/change-password"
    const val EMAIL_ARGUMENT = "email"
    const val TENANT_ID_ARGUMENT = "tenantId"
    const val TENANT_EMAIL_ID_ARGUMENT = "tenantEmailId"
    const val USER_ID_ARGUMENT = "userId"

    fun emailUserSettings(
        email: String,
        tenantId: Int,
        tenantEmailId: Long,
        userId: Long,
    ): String = "settings/account-management/user/$tenantId/$tenantEmailId/$userId/${Uri.encode(email)}"

    fun emailSignature(email: String): String = "settings/account-management/user/${Uri.encode(email)}/signature"

    fun changePassword(email: String): String = "settings/account-management/user/${Uri.encode(email)}/change-password"

    /**
     * The route uses the enum constant's name, so renaming a constant changes the generated route.
     */
    fun authorizationCodeEmailLogin(provider: EmailProvider): String =
        "settings/account-management/add-third-party-email/app-password/${provider.name}"

    const val EMPTY = "settings/empty"
    const val ABOUT = "settings/about"
    const val LANGUAGE = "settings/language"
    const val ACCOUNT_MANAGEMENT = "settings/account-management"
    const val THIRD_PARTY_EMAIL_PROVIDERS = "settings/account-management/add-third-party-email"
}
