/*
 * Shows a maintenance screen with an end date taken from the launching intent, and lets the user
 * retry loading the remote config. The end date and a checking flag are Compose state, so the page
 * redraws when either changes. A retry runs the refresh on the IO dispatcher. If maintenance is
 * still on, it updates the end date; otherwise it replaces the task with the splash screen.
 */
package com.zalvafen.androidexample.presentation.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.activity.compose.BackHandler
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope

import com.zalvafen.androidexample.data.config.ConfigComponent
import com.zalvafen.androidexample.presentation.base.BaseComposeActivity
import com.zalvafen.androidexample.presentation.page.config.ConfigMaintenancePage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ConfigMaintenanceActivity : BaseComposeActivity() {

    /**
     * Null when the intent has no end-date extra. It is overwritten by each new intent and by each
     * retry that still reports maintenance.
     */
    private var maintenanceEndDate by mutableStateOf<String?>(null)
    /**
     * Blocks overlapping refreshes. It is reset in the finally block, so an exception from the
     * refresh still lets the user retry.
     */
    private var checking by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        readIntent(intent)
        setAppContent {
            MaterialTheme {
                BackHandler {
                    // Back closes every activity in this task affinity instead of returning to an
                    // earlier screen.
                    finishAffinity()
                }
                ConfigMaintenancePage(
                    maintenanceEndDate,
                    checking,
                    ::retryConfig
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later getIntent calls return it, not the one that first created
        // the activity.
        setIntent(intent)
        readIntent(intent)
    }

    private fun readIntent(intent: Intent) {
        maintenanceEndDate = intent.getStringExtra(EXTRA_MAINTENANCE_END_DATE)
    }

    // Refreshes the remote config: stays here while maintenance is still on, otherwise restarts from the splash screen.
    private fun retryConfig() {
        if (checking) return
        checking = true
        lifecycleScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    ConfigComponent.repository.refreshConfig()
                }

                // A null config or null maintenance block counts as maintenance being over, which
                // leads to a restart.
                val maintenance = result.config?.maintenance
                if (maintenance?.isMaintenance == true) {
                    maintenanceEndDate = maintenance.maintenanceEndDate
                } else {
                    restartFromSplash()
                }
            } finally {
                checking = false
            }
        }
    }

    private fun restartFromSplash() {
        val intent = Intent(this, SplashActivity::class.java).apply {
            // CLEAR_TASK together with NEW_TASK removes the activities already in the task, so the
            // splash screen becomes its root.
            addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TASK or
                    Intent.FLAG_ACTIVITY_NEW_TASK
            )
        }
        startActivity(intent)
        finish()
    }

    companion object {
        private const val EXTRA_MAINTENANCE_END_DATE = "maintenanceEndDate"

        fun start(
            context: Context,
            maintenanceEndDate: String?
        ) {
            val intent = Intent(context, ConfigMaintenanceActivity::class.java).apply {
                putExtra(EXTRA_MAINTENANCE_END_DATE, maintenanceEndDate)
                addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TASK or
                        Intent.FLAG_ACTIVITY_NEW_TASK
                )
            }
            context.startActivity(intent)
        }
    }
}
