/*
 * Signs the user in to a Microsoft account in the browser through AppAuth and returns an access
 * token for Outlook IMAP and SMTP along with the account email. createAuthorizationIntent builds a
 * PKCE authorization-code request that the caller launches, and handleAuthorizationResult
 * exchanges the returned code for tokens. Unlike the Google flows, the email is read locally from
 * the ID token's claims instead of through a network call, and the callback is invoked straight
 * from the token-exchange callback. Callers check isConfigured first, because
 * createAuthorizationIntent rejects a blank client ID.
 */
package com.zalvafen.androidexample.data.auth

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import java.nio.charset.StandardCharsets
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.CodeVerifierUtil
import net.openid.appauth.ResponseTypeValues
import org.json.JSONObject

object MicrosoftOAuthManager {

    interface AuthorizationCallback {
        fun onSuccess(email: String, accessToken: String)
        fun onFailure(error: Exception)
    }

    /**
     * The client ID comes only from a system property. When the property is absent the value is
     * blank, and isConfigured returns false.
     */
    private val CLIENT_ID = System.getProperty("wmail.oauth.microsoft.clientId") ?: ""

    private val authorizationEndpoint: Uri = Uri.parse(
        System.getProperty("wmail.oauth.microsoft.auth") ?: "https://login.microsoftonline.com/common/oauth2/v2.0/authorize"
    )
    private val tokenEndpoint: Uri = Uri.parse(
        System.getProperty("wmail.oauth.microsoft.token") ?: "https://login.microsoftonline.com/common/oauth2/v2.0/token"
    )
    private val redirectUri: Uri = Uri.parse(
        "com.zalvafen.androidexample.microsoft:/oauth2redirect"
    )

    private val serviceConfiguration = AuthorizationServiceConfiguration(
        authorizationEndpoint,
        tokenEndpoint
    )

    /**
     * offline_access asks for a refresh token in addition to the access token; the two
     * outlook.office.com scopes are the IMAP and SMTP permissions the token is requested for.
     */
    private val requestedScopes = listOf(
        "openid",
        "email",
        "profile",
        "offline_access",
        "https://outlook.office.com/IMAP.AccessAsUser.All",
        "https://outlook.office.com/SMTP.Send"
    )

    fun isConfigured(): Boolean {
        return CLIENT_ID.isNotBlank()
    }

    fun createAuthorizationIntent(context: Context): Intent {
        // Throws IllegalArgumentException when no client ID is set, before any service is created.
        require(isConfigured())

        val request = AuthorizationRequest.Builder(
            serviceConfiguration,
            CLIENT_ID,
            ResponseTypeValues.CODE,
            redirectUri
        )
            .setScopes(requestedScopes)
            .setPrompt("select_account")
            .setCodeVerifier(CodeVerifierUtil.generateRandomCodeVerifier())
            .build()

        val authorizationService = AuthorizationService(context)
        return authorizationService.use {
            it.getAuthorizationRequestIntent(request)
        }
    }

    fun handleAuthorizationResult(
        context: Context,
        data: Intent?,
        callback: AuthorizationCallback
    ) {
        if (data == null) {
            callback.onFailure(IllegalStateException("Microsoft authorization was canceled"))
            return
        }

        val response = AuthorizationResponse.fromIntent(data)
        // Read up front so that, when no response is present, the AppAuth error carried by the
        // intent is reported instead of a generic one.
        val authorizationException = AuthorizationException.fromIntent(data)
        if (response == null) {
            callback.onFailure(authorizationException ?: IllegalStateException("Missing Microsoft authorization response"))
            return
        }

        val authorizationService = AuthorizationService(context)
        // A new service is created for the exchange and disposed first thing inside the callback,
        // once the exchange has finished.
        authorizationService.performTokenRequest(response.createTokenExchangeRequest()) { tokenResponse, tokenException ->
            authorizationService.dispose()

            val accessToken = tokenResponse?.accessToken
            // The email is derived even when the exchange failed. A null ID token yields an empty
            // string here, and the token check below reports first.
            val email = extractEmail(tokenResponse?.idToken).orEmpty()
            if (accessToken.isNullOrBlank()) {
                callback.onFailure(tokenException ?: IllegalStateException("Missing Microsoft access token"))
                return@performTokenRequest
            }
            // A valid access token with no usable account claim still fails, so onSuccess always
            // receives a non-blank email.
            if (email.isBlank()) {
                callback.onFailure(IllegalStateException("Missing Microsoft account email"))
                return@performTokenRequest
            }

            callback.onSuccess(email, accessToken)
        }
    }

    // Reads the account name from the claims in the ID token's payload segment
    private fun extractEmail(idToken: String?): String? {
        // The claims sit in the second dot-separated segment. For "h.p.s" the payload is "p",
        // while a token with fewer than two segments yields null.
        val payload = idToken?.split('.')?.getOrNull(1) ?: return null
        // The segment is decoded as base64url without padding. Invalid encoding, and below invalid
        // JSON, become null instead of throwing.
        val payloadBytes = runCatching {
            Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        }.getOrNull() ?: return null

        val payloadJson = runCatching {
            JSONObject(String(payloadBytes, StandardCharsets.UTF_8))
        }.getOrNull() ?: return null

        // Claims are tried in this order and the first non-blank one wins, so preferred_username
        // takes precedence over email. Missing keys give empty strings and are skipped.
        return listOf("preferred_username", "email", "upn", "unique_name")
            .asSequence()
            .map { key -> payloadJson.optString(key).trim() }
            .firstOrNull { it.isNotBlank() }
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
