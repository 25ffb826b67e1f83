/*
 * Lists the ways an account can authenticate; each EmailProvider preset names one.
 */
package com.zalvafen.androidexample.domain.model

enum class EmailAuthenticationMode {
    APP_PASSWORD,
    GOOGLE_OAUTH,
    MICROSOFT_OAUTH,
    MANUAL
}
