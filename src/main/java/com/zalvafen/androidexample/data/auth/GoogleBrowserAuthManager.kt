/*
 * Runs Google sign-in in a browser through AppAuth, as another route to the Play Services flow,
 * using an authorization-code request with a PKCE code verifier. createAuthorizationIntent builds
 * the intent the caller launches. The Intent that comes back goes to handleAuthorizationResult,
 * which exchanges the code for tokens and hands the access token to GoogleAuthManager for the
 * email lookup. A successful exchange therefore ends on the main thread through that manager's
 * handler.
 */
package com.zalvafen.androidexample.data.auth

import android.content.Context
import android.content.Intent
import android.net.Uri
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.CodeVerifierUtil
import net.openid.appauth.ResponseTypeValues

object GoogleBrowserAuthManager {

    /**
     * System properties can override both endpoints; otherwise Google's public OAuth endpoints are
     * used.
     */
    private val authorizationEndpoint: Uri = Uri.parse(
        System.getProperty("wmail.oauth.google.auth") ?: "https://accounts.google.com/o/oauth2/v2/auth"
    )
    private val tokenEndpoint: Uri = Uri.parse(
        System.getProperty("wmail.oauth.google.token") ?: "https://oauth2.googleapis.com/token"
    )
    /**
     * Custom-scheme redirect the browser returns to; it must match the one registered for the
     * client ID used below.
     */
    private val redirectUri: Uri = Uri.parse(
        "com.googleusercontent.apps.YOUR_GOOGLE_CLIENT_ID:/oauth2redirect"
    )

    private val serviceConfiguration = AuthorizationServiceConfiguration(
        authorizationEndpoint,
        tokenEndpoint
    )

    private val requestedScopes = listOf(
        "openid",
        "email",
        "profile",
        GoogleAuthManager.GMAIL_IMAP_SCOPE
    )

    fun createAuthorizationIntent(context: Context): Intent {
        // Each call creates a new random code verifier. AppAuth keeps it inside the request, so
        // createTokenExchangeRequest can send it back with the code.
        val request = AuthorizationRequest.Builder(
            serviceConfiguration,
            "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com",
            ResponseTypeValues.CODE,
            redirectUri
        )
            .setScopes(requestedScopes)
            .setPrompt("select_account")
            .setCodeVerifier(CodeVerifierUtil.generateRandomCodeVerifier())
            .build()

        val authorizationService = AuthorizationService(context)
        // The service is disposed as soon as the intent is built, and the intent alone is
        // returned.
        return authorizationService.use {
            it.getAuthorizationRequestIntent(request)
        }
    }

    fun handleAuthorizationResult(
        context: Context,
        data: Intent?,
        callback: GoogleAuthManager.AuthorizationCallback
    ) {
        if (data == null) {
            callback.onFailure(IllegalStateException("Google browser authorization was canceled"))
            return
        }

        val response = AuthorizationResponse.fromIntent(data)
        // Read up front so that, when no response is present, the AppAuth error carried by the
        // intent is reported instead of a generic one.
        val authorizationException = AuthorizationException.fromIntent(data)
        if (response == null) {
            callback.onFailure(authorizationException ?: IllegalStateException("Missing Google browser authorization response"))
            return
        }

        val authorizationService = AuthorizationService(context)
        // A new service is created for the exchange and disposed inside the callback, once the
        // response has arrived.
        authorizationService.performTokenRequest(response.createTokenExchangeRequest()) { tokenResponse, tokenException ->
            authorizationService.dispose()

            val accessToken = tokenResponse?.accessToken
            // A missing or blank token reports the exchange error if there is one, and a generic
            // error otherwise.
            if (accessToken.isNullOrBlank()) {
                callback.onFailure(tokenException ?: IllegalStateException("Missing Google browser access token"))
                return@performTokenRequest
            }

            GoogleAuthManager.completeAccessTokenAuthorization(accessToken, callback)
        }
    }

    // Runs the block and always disposes the service afterwards
    private inline fun <T> AuthorizationService.use(block: (AuthorizationService) -> T): T {
        try {
            return block(this)
        } finally {
            dispose()
        }
    }
}
