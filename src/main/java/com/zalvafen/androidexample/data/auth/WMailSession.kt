/*
 * Holds the authentication session data and normalizes it before it is stored.
 */
package com.zalvafen.androidexample.data.auth

data class WMailSession(
    val token: String,
    val refreshToken: String? = null,
    val expire: Int = 0,
    val userId: Long = 0,
    val tenantId: Int = 0,
    val isConfirmed: Boolean = true,
)

/**
 * Trims the token and strips one leading "Bearer " in any letter case, so " bearer abc " becomes
 * "abc". A blank result throws IllegalArgumentException, and a blank refresh token becomes null.
 */
internal fun WMailSession.normalized(): WMailSession {
    val normalizedToken = token.trim().removePrefixIgnoringCase(BEARER_PREFIX).trim()
    require(normalizedToken.isNotBlank())

    return copy(
        token = normalizedToken,
        refreshToken = refreshToken?.trim()?.takeIf { it.isNotBlank() },
    )
}

private fun String.removePrefixIgnoringCase(prefix: String): String {
    return if (startsWith(prefix, ignoreCase = true)) {
        substring(prefix.length)
    } else {
        this
    }
}

private const val BEARER_PREFIX = "Bearer "
