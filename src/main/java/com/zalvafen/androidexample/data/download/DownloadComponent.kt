/*
 * Holds one app-wide DownloadManager, built from a "downloads" folder in the app's files directory
 * and a download HTTP client that adds the session bearer interceptor. It also lets callers
 * suspend until a task finishes. Call initialize before using manager or await.
 */
package com.zalvafen.androidexample.data.download

import android.app.Application
import com.zalvafen.androidexample.data.auth.WMailBearerInterceptor
import com.zalvafen.androidexample.data.business.BusinessComponent
import com.zalvafen.androidexample.data.network.NetworkClientFactory
import java.io.File
import kotlinx.coroutines.flow.first

object DownloadComponent {
    private const val DEFAULT_DOWNLOAD_DIRECTORY_NAME = "downloads"

    lateinit var manager: DownloadManager
        private set

    @Synchronized
    fun initialize(application: Application) {
        // Together with @Synchronized, this makes repeated or concurrent calls keep the first
        // manager.
        if (::manager.isInitialized) return

        manager = DownloadManager(
            File(application.applicationContext.filesDir, DEFAULT_DOWNLOAD_DIRECTORY_NAME),
            NetworkClientFactory.createDownloadOkHttpClient(
                listOf(
                    WMailBearerInterceptor(BusinessComponent.sessionStore),
                ),
            ),
        )
    }

    /**
     * Suspends until the task ends and tells whether it succeeded; an unknown id never ends.
     */
    suspend fun await(id: String): Boolean =
        manager.observe(id)
            .first { it?.state in TERMINAL_STATES }
            ?.state == DownloadTaskState.SUCCEEDED

    /**
     * await stops waiting only on these states; null emissions and QUEUED, DOWNLOADING or PAUSED
     * keep it waiting.
     */
    private val TERMINAL_STATES = setOf(
        DownloadTaskState.SUCCEEDED,
        DownloadTaskState.FAILED,
        DownloadTaskState.CANCELLED,
    )
}
