/*
 * Shows an app-update prompt built from intent extras, either dismissable or forced. The companion
 * start method turns a RemoteAppConfig into those extras. readIntent copies them into Compose
 * state, both at creation and when a new intent arrives, so the overlay redraws with the latest
 * values. While the update is forced, back presses are ignored, and opening the URL leaves the
 * screen open. A failed launch raises an error flag instead of crashing.
 */
package com.zalvafen.androidexample.presentation.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.fragment.app.FragmentActivity
import com.zalvafen.androidexample.domain.model.RemoteAppConfig
import com.zalvafen.androidexample.presentation.page.config.ConfigUpdateOverlay

class ConfigUpdateActivity : FragmentActivity() {

    /**
     * These four fields are Compose state, so each assignment in readIntent or openUpdateUrl
     * recomposes the overlay without rebuilding the content.
     */
    private var forceUpdate by mutableStateOf(false)
    private var updateContent by mutableStateOf("")
    private var updateUrl by mutableStateOf("")
    private var showOpenError by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT)
        )
        // Fills the state from the launching intent; onNewIntent reruns the same step for later
        // launches.
        readIntent(intent)

        setContent {
            MaterialTheme {
                // While the update is forced, back presses do nothing, so the prompt cannot be
                // dismissed this way.
                BackHandler {
                    if (!forceUpdate) finish()
                }
                ConfigUpdateOverlay(
                    forceUpdate = forceUpdate,
                    updateContent = updateContent,
                    canOpenUpdate = updateUrl.isNotBlank(),
                    showOpenError = showOpenError,
                    onOpenUpdate = ::openUpdateUrl,
                    onClose = ::finish,
                    modifier = Modifier.windowInsetsPadding(WindowInsets.safeDrawing)
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see these extras rather than the
        // original ones.
        setIntent(intent)
        readIntent(intent)
    }

    private fun readIntent(intent: Intent) {
        updateUrl = intent.getStringExtra(EXTRA_UPDATE_URL).orEmpty()
        updateContent = intent.getStringExtra(EXTRA_UPDATE_CONTENT).orEmpty()
        // A forced update is only honoured when there is a URL to open.
        forceUpdate = intent.getBooleanExtra(EXTRA_FORCE_UPDATE, false) && updateUrl.isNotBlank()
        // Clears any error left from an earlier intent so it does not carry over to the new
        // prompt.
        showOpenError = false
    }

    private fun openUpdateUrl() {
        if (updateUrl.isBlank()) {
            return
        }
        // Any exception from startActivity, such as no app handling the URL, becomes a false
        // result instead of a crash.
        val opened = runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)))
        }.isSuccess
        showOpenError = !opened
        // With a forced update the screen stays open after the URL opens, so returning to the app
        // still shows the prompt.
        if (opened && !forceUpdate) finish()
    }

    companion object {
        private const val EXTRA_FORCE_UPDATE = "forceUpdate"
        private const val EXTRA_UPDATE_CONTENT = "updateContent"
        private const val EXTRA_UPDATE_URL = "updateUrl"

        fun start(context: Context, config: RemoteAppConfig) {
            val intent = Intent(context, ConfigUpdateActivity::class.java).apply {
                // Only an isUpdate value of 2 sets the forced flag; any other value gives a
                // dismissable prompt.
                putExtra(EXTRA_FORCE_UPDATE, config.isUpdate == 2)
                putExtra(EXTRA_UPDATE_CONTENT, config.updateContent.orEmpty())
                putExtra(EXTRA_UPDATE_URL, config.resolveUpdateUrl())
                // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK,
                // so the flag is added only in that case.
                if (context !is Activity) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }
            context.startActivity(intent)
        }
    }
}
