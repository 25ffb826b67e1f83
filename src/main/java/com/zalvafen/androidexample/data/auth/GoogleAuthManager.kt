/*
 * Gets a Google access token that includes the Gmail scope through the Play Services authorization
 * client, then looks up the account's email by calling the user-info endpoint with that token.
 * authorize starts the flow. When the user must consent, the caller gets a PendingIntent to
 * launch, and later passes the returned Intent to handleAuthorizationResult. Both paths meet in
 * completeAuthorization and then completeAccessTokenAuthorization, which runs the user-info call
 * on a background thread and posts the result to the main looper. The handle from authorize only
 * suppresses callbacks on the direct path and never stops network work already started.
 */
package com.zalvafen.androidexample.data.auth

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

object GoogleAuthManager {

    interface AuthorizationCallback {
        fun onSuccess(email: String, accessToken: String)
        fun onFailure(error: Exception)
    }

    /**
     * Cancellation token returned by authorize. Once cancel clears the flag, any callback checked
     * afterwards is dropped, but requests already in flight keep running.
     */
    class AuthorizationHandle {
        private val active = AtomicBoolean(true)

        fun cancel() {
            active.set(false)
        }

        internal val isActive: Boolean
            get() = active.get()
    }

    /**
     * A system property can override the user-info URL; when unset, the public Google endpoint is
     * used. It is read once, when the object is first initialised.
     */
    private val USER_INFO_ENDPOINT = System.getProperty("wmail.oauth.google.userinfo") ?: "https://www.googleapis.com/oauth2/v3/userinfo"
    /**
     * Public because GoogleBrowserAuthManager requests the same Gmail scope.
     */
    const val GMAIL_IMAP_SCOPE = "https://mail.google.com/"

    private const val OPEN_ID_SCOPE = "openid"
    private const val EMAIL_SCOPE = "email"
    private const val PROFILE_SCOPE = "profile"
    private const val CONNECT_TIMEOUT_MILLIS = 15_000
    private const val READ_TIMEOUT_MILLIS = 15_000

    /**
     * Sent with every Play Services request; openid, email and profile let the token read the
     * account email from the user-info endpoint.
     */
    private val requestedScopes = listOf(
        Scope(OPEN_ID_SCOPE),
        Scope(EMAIL_SCOPE),
        Scope(PROFILE_SCOPE),
        Scope(GMAIL_IMAP_SCOPE)
    )
    /**
     * Bound to the main looper so fetchEmail's results reach callers on the UI thread, whatever
     * worker thread produced them.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    fun hasGooglePlayServices(context: Context): Boolean {
        return GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    }

    fun authorize(
        context: Context,
        onResolution: (PendingIntent) -> Unit,
        callback: AuthorizationCallback
    ): AuthorizationHandle {
        val handle = AuthorizationHandle()
        // Drops results that arrive after the handle was cancelled
        val safeCallback = object : AuthorizationCallback {
            override fun onSuccess(email: String, accessToken: String) {
                if (handle.isActive) {
                    callback.onSuccess(email, accessToken)
                }
            }

            override fun onFailure(error: Exception) {
                if (handle.isActive) {
                    callback.onFailure(error)
                }
            }
        }
        Identity.getAuthorizationClient(context)
            .authorize(createAuthorizationRequest())
            .addOnSuccessListener { result: AuthorizationResult ->
                if (!handle.isActive) {
                    return@addOnSuccessListener
                }

                val resolution = result.pendingIntent
                // A resolution means the user still has to grant consent. The token then arrives
                // only through handleAuthorizationResult, which this handle does not guard.
                if (result.hasResolution() && resolution != null) {
                    try {
                        onResolution(resolution)
                    } catch (error: Exception) {
                        safeCallback.onFailure(error)
                    }
                } else {
                    completeAuthorization(result, safeCallback)
                }
            }
            .addOnFailureListener { error ->
                safeCallback.onFailure(error)
            }
        return handle
    }

    fun handleAuthorizationResult(
        context: Context,
        data: Intent?,
        callback: AuthorizationCallback
    ) {
        // A null Intent, such as when the consent activity returns no data, is reported as a
        // cancellation.
        if (data == null) {
            callback.onFailure(IllegalStateException("Google authorization was canceled"))
            return
        }

        try {
            val result = Identity.getAuthorizationClient(context).getAuthorizationResultFromIntent(data)
            completeAuthorization(result, callback)
        } catch (error: ApiException) {
            callback.onFailure(error)
        }
    }

    /**
     * Runs onComplete at once on the caller's thread; nothing is revoked or cleared here, and a
     * null callback is skipped.
     */
    fun signOut(onComplete: Runnable?) {
        onComplete?.run()
    }

    private fun createAuthorizationRequest(): AuthorizationRequest {
        return AuthorizationRequest.builder()
            .setRequestedScopes(requestedScopes)
            .build()
    }

    private fun completeAuthorization(
        result: AuthorizationResult,
        callback: AuthorizationCallback
    ) {
        val accessToken = result.accessToken
        // Both null and blank tokens fail here, before any network call is made.
        if (accessToken.isNullOrBlank()) {
            callback.onFailure(IllegalStateException("Missing Google access token"))
            return
        }

        completeAccessTokenAuthorization(accessToken, callback)
    }

    /**
     * Entry point for a token obtained elsewhere; the browser flow uses it to reuse the same email
     * lookup.
     */
    fun completeAccessTokenAuthorization(
        accessToken: String,
        callback: AuthorizationCallback
    ) {
        fetchEmail(accessToken, callback)
    }

    private fun fetchEmail(accessToken: String, callback: AuthorizationCallback) {
        // Runs on its own thread because HttpURLConnection blocks. Every outcome, success or any
        // exception, is posted to mainHandler, so the callback always runs on the main thread.
        Thread {
            var connection: HttpURLConnection? = null
            try {
                connection = URL(USER_INFO_ENDPOINT).openConnection() as HttpURLConnection
                connection.apply {
                    requestMethod = "GET"
                    connectTimeout = CONNECT_TIMEOUT_MILLIS
                    readTimeout = READ_TIMEOUT_MILLIS
                    setRequestProperty("Authorization", "Bearer $accessToken")
                    setRequestProperty("Accept", "application/json")
                }

                val responseCode = connection.responseCode
                // The body is read before the status check. For non-2xx codes it comes from
                // errorStream and is then discarded; only the code goes into the exception.
                val responseBody = readResponse(
                    if (responseCode in 200..299) connection.inputStream else connection.errorStream
                )
                if (responseCode !in 200..299) {
                    throw IllegalStateException("Google user info request failed: $responseCode")
                }

                // optString yields an empty string for a missing key, so an absent or
                // whitespace-only email ends in the blank check below. Malformed JSON throws and
                // is reported through the catch.
                val email = JSONObject(responseBody).optString("email").trim()
                if (email.isBlank()) {
                    throw IllegalStateException("Missing Google account email")
                }

                mainHandler.post {
                    callback.onSuccess(email, accessToken)
                }
            } catch (error: Exception) {
                mainHandler.post {
                    callback.onFailure(error)
                }
            } finally {
                connection?.disconnect()
            }
        }.apply {
            name = "GmailUserInfo"
        }.start()
    }

    /**
     * errorStream can be null when the server sends no body. Returning an empty string lets the
     * status check run and report the code.
     */
    private fun readResponse(stream: InputStream?): String {
        if (stream == null) {
            return ""
        }

        return InputStreamReader(stream, StandardCharsets.UTF_8).buffered().use { reader ->
            reader.readText()
        }
    }
}
