/*
 * Re-fetches remote config each time the process comes to the foreground and routes the result to
 * maintenance, update or restart screens. start registers an activity callback that weakly tracks
 * the resumed activity, and a process observer that triggers refreshes. onStartupConfigLoaded must
 * run first, because foreground checks are ignored until it sets startupCheckCompleted. Both paths
 * go through applyConfig, which updates the mail hub URL and returns a ConfigGateAction. An update
 * is held in pendingUpdate until maybePresentUpdate finds a suitable resumed activity.
 */
package com.zalvafen.androidexample.common

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import com.zalvafen.androidexample.data.business.scheduledmail.ScheduledMailSignalRManager
import com.zalvafen.androidexample.data.repository.ConfigLoadResult
import com.zalvafen.androidexample.data.repository.ConfigRepository
import com.zalvafen.androidexample.domain.model.RemoteAppConfig
import com.zalvafen.androidexample.presentation.activity.ConfigMaintenanceActivity
import com.zalvafen.androidexample.presentation.activity.ConfigUpdateActivity
import com.zalvafen.androidexample.presentation.activity.SplashActivity

import java.lang.ref.WeakReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppConfigMonitor(
    private val application: Application,
    private val repository: ConfigRepository
) {
    /**
     * Main.immediate keeps the state flags on the main thread, and SupervisorJob keeps one failed
     * child from cancelling later launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var started = false
    private var startupCheckCompleted = false
    private var checking = false
    private var skipNextForegroundCheck = false
    /**
     * The reference is weak so a paused or destroyed activity is not kept alive.
     */
    private var foregroundActivityReference: WeakReference<Activity>? = null
    private var pendingUpdate: RemoteAppConfig? = null

    fun start() {
        if (started) return
        started = true
        application.registerActivityLifecycleCallbacks(activityCallbacks)
        ProcessLifecycleOwner.get().lifecycle.addObserver(processLifecycleObserver)
    }

    /**
     * At startup the update screen is not shown; the action is returned instead, and the update
     * stays pending until an activity resumes.
     */
    fun onStartupConfigLoaded(loadResult: ConfigLoadResult): ConfigGateAction {
        startupCheckCompleted = true
        return applyConfig(loadResult.config, allowUpdatePresentation = false)
    }

    /**
     * Only the next process onStart reads this flag, and it then skips a single refresh.
     */
    fun skipNextForegroundCheck() {
        skipNextForegroundCheck = true
    }

    private val processLifecycleObserver = object : DefaultLifecycleObserver {
        override fun onCreate(owner: LifecycleOwner) = Unit

        override fun onStart(owner: LifecycleOwner) {
            if (skipNextForegroundCheck) {
                skipNextForegroundCheck = false
                return
            }
            checkConfigOnForeground()
        }

        override fun onResume(owner: LifecycleOwner) = Unit

        override fun onPause(owner: LifecycleOwner) = Unit

        override fun onStop(owner: LifecycleOwner) = Unit

        override fun onDestroy(owner: LifecycleOwner) = Unit
    }

    private val activityCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) {
            foregroundActivityReference = WeakReference(activity)
            maybePresentUpdate()
        }

        override fun onActivityPaused(activity: Activity) {
            // Only the tracked instance clears the reference, so pausing an older activity never
            // drops a newer one.
            if (foregroundActivity() === activity) {
                foregroundActivityReference = null
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

        override fun onActivityStarted(activity: Activity) = Unit

        override fun onActivityStopped(activity: Activity) = Unit

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

        override fun onActivityDestroyed(activity: Activity) {
            if (foregroundActivity() === activity) {
                foregroundActivityReference = null
            }
        }
    }

    private fun checkConfigOnForeground() {
        // Checks are ignored before the startup result arrives and while a refresh is in flight,
        // so foreground events never stack requests.
        if (!startupCheckCompleted || checking) return

        checking = true
        scope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    repository.refreshConfig()
                }
                applyConfig(result.config, allowUpdatePresentation = true)
            } finally {
                // Reset in finally so that a thrown refresh does not block every later check.
                checking = false
            }
        }
    }

    private fun applyConfig(
        config: RemoteAppConfig?,
        allowUpdatePresentation: Boolean
    ): ConfigGateAction {
        if (config == null) return ConfigGateAction.NONE

        ScheduledMailSignalRManager.updateHubUrl(config.mailSignalRUrl)

        // Maintenance takes priority over an update and discards any pending one.
        if (config.maintenance?.isMaintenance == true) {
            pendingUpdate = null
            presentMaintenance(config)
            return ConfigGateAction.MAINTENANCE
        }

        // Maintenance has ended but its screen is still showing, so the task restarts from splash.
        if (foregroundActivity() is ConfigMaintenanceActivity) {
            restartFromSplash()
            return ConfigGateAction.NONE
        }

        // Any non-zero isUpdate, for example 1, counts as an update.
        if (config.isUpdate != 0) {
            pendingUpdate = config
            if (allowUpdatePresentation) {
                maybePresentUpdate()
            }
            return ConfigGateAction.UPDATE
        }

        pendingUpdate = null
        return ConfigGateAction.NONE
    }

    private fun presentMaintenance(config: RemoteAppConfig) {
        if (foregroundActivity() is ConfigMaintenanceActivity) return

        // Falls back to the application context when no activity is in front.
        val context = foregroundActivity() ?: application
        ConfigMaintenanceActivity.start(
            context,
            config.maintenance?.maintenanceEndDate
        )
    }

    private fun maybePresentUpdate() {
        val update = pendingUpdate ?: return
        val activity = foregroundActivity() ?: return
        // These screens never host the update prompt, so the update stays pending until the next
        // resume.
        if (
            activity is SplashActivity ||
            activity is ConfigMaintenanceActivity ||
            activity is ConfigUpdateActivity
        ) {
            return
        }
        if (activity.isFinishing || activity.isDestroyed) return

        // Cleared before starting, so each stored config is shown at most once.
        pendingUpdate = null
        ConfigUpdateActivity.start(activity, update)
    }

    private fun restartFromSplash() {
        application.startActivity(
            Intent(application, SplashActivity::class.java).apply {
                // NEW_TASK is needed when starting from the application context, and CLEAR_TASK
                // removes the maintenance screen.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
        )
    }

    private fun foregroundActivity(): Activity? = foregroundActivityReference?.get()
}
