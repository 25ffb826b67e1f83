/*
 * Attaches the stored access token to outgoing OkHttp requests as a Bearer Authorization header. A
 * request marked with the skip header goes out without a token, and the marker is removed before
 * sending. A request that already has an Authorization header passes through unchanged, as does
 * every request when no session is stored. After a 401 response, the stored session is cleared
 * only if it still holds the token that was sent.
 */
package com.zalvafen.androidexample.data.auth

import okhttp3.Interceptor
import okhttp3.Response

internal class WMailBearerInterceptor(
    private val sessionStore: WMailSessionStore,
) : Interceptor {
    @Suppress("ReturnCount")
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        if (originalRequest.header(HEADER_SKIP_BEARER) != null) {
            val publicRequest = originalRequest.newBuilder()
                .removeHeader(HEADER_SKIP_BEARER)
                .build()
            return chain.proceed(publicRequest)
        }
        if (originalRequest.header(HEADER_AUTHORIZATION) != null) {
            return chain.proceed(originalRequest)
        }

        val session = sessionStore.currentSession() ?: return chain.proceed(originalRequest)
        val authenticatedRequest = originalRequest.newBuilder()
            .header(HEADER_AUTHORIZATION, "$BEARER_SCHEME ${session.token}")
            .build()
        val response = chain.proceed(authenticatedRequest)

        // Comparing tokens keeps a late 401 from an older request from wiping a session saved
        // since then. Any error while clearing is swallowed, so the caller still gets the
        // response.
        if (response.code == HTTP_UNAUTHORIZED) {
            try {
                sessionStore.clearIfAccessTokenMatches(session.token)
            } catch (_: Exception) {
            }
        }

        return response
    }

    private companion object {
        const val HEADER_AUTHORIZATION = "Authorization"
        const val HEADER_SKIP_BEARER = "X-WMail-Skip-Bearer"
        const val BEARER_SCHEME = "Bearer"
        const val HTTP_UNAUTHORIZED = 401
    }
}

/**
 * Header lines in "Name: value" form, whose names match the headers the two interceptors check
 * for.
 */
internal const val WMAIL_APP_LOGIN_SOURCE_HEADER = "LoginSource: 1"
internal const val WMAIL_SKIP_BEARER_HEADER = "X-WMail-Skip-Bearer: true"
