/*
 * Runs logout on the calling activity's lifecycle scope. It first calls
 * ScheduledMailSignalRManager.disconnect, then clears the business session on the IO dispatcher.
 * After that it clears stored credentials, logs out the mail session and calls
 * GoogleAuthManager.signOut, whose callback opens a fresh login task. If the session clear fails,
 * the error is logged. Unless the caller opts to continue, a toast is also shown and the sequence
 * stops, leaving credentials and the mail session in place.
 */
package com.zalvafen.androidexample.presentation.session

import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.data.auth.GoogleAuthManager
import com.zalvafen.androidexample.data.business.BusinessComponent
import com.zalvafen.androidexample.data.business.scheduledmail.ScheduledMailSignalRManager
import com.zalvafen.androidexample.data.local.MailAccountStore
import com.zalvafen.androidexample.data.mailcore.MailSessionManager
import com.zalvafen.androidexample.presentation.activity.LoginActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Clears the stored session, credentials and mail session before returning to login. */
object WMailLogoutCoordinator {
    private const val WMAIL_SESSION_LOG_TAG = "WMailSession"
    private const val LOGOUT_SESSION_CLEAR_ERROR_KEY =
        "settings.logout_session_clear_failed"

    fun logout(
        context: Context,
        continueOnSessionClearFailure: Boolean = false
    ) {
        // Only a ComponentActivity supplies the lifecycle scope and can start and finish; any
        // other Context returns at once with nothing cleared.
        val activity = context as? ComponentActivity ?: return
        // Because the coroutine is tied to the activity's lifecycle, destroying the activity
        // mid-way cancels it and the later steps are skipped.
        activity.lifecycleScope.launch {
            ScheduledMailSignalRManager.disconnect()

            // Yields null on success or the caught exception on failure, so the error leaves the
            // IO block as a value instead of propagating.
            val clearFailure = withContext(Dispatchers.IO) {
                try {
                    BusinessComponent.sessionStore.clearSession()
                    null
                } catch (exception: CancellationException) {
                    // Cancellation is rethrown so a cancelled coroutine stops here rather than
                    // being treated as a clear failure.
                    throw exception
                } catch (exception: Exception) {
                    exception
                }
            }

            if (clearFailure != null) {
                Log.e(
                    WMAIL_SESSION_LOG_TAG,
                    "WMail session clear failed",
                    clearFailure
                )
                // With the default false, a failed clear aborts here and the user stays signed in.
                if (!continueOnSessionClearFailure) {
                    Toast.makeText(
                        activity,
                        LanguageManager.text(LOGOUT_SESSION_CLEAR_ERROR_KEY),
                        Toast.LENGTH_LONG
                    ).show()
                    return@launch
                }
            }

            MailAccountStore.clearCredentials(activity.applicationContext)
            MailSessionManager.getInstance().logout()
            GoogleAuthManager.signOut {
                // Posts the navigation to the main thread whatever thread the sign-out callback
                // runs on.
                activity.runOnUiThread {
                    val intent = Intent(activity, LoginActivity::class.java).apply {
                        // CLEAR_TASK with NEW_TASK drops the existing back stack, so Back cannot
                        // return to signed-in screens.
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                            Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    activity.startActivity(intent)
                    activity.finish()
                }
            }
        }
    }
}
