/*
 * Loads the remote app config, trying a network fetch first and falling back to the stored copy
 * when the fetch fails or credentials are missing. refreshConfig lets one caller through at a
 * time, saves a successful result to ConfigLocalStore, then starts a background resource pack sync
 * on its own IO scope. Both the network and cache paths start that sync whenever a config is at
 * hand, and syncs run one at a time under a second mutex.
 */
package com.zalvafen.androidexample.data.repository

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.data.config.ConfigApiService
import com.zalvafen.androidexample.data.config.ConfigLocalStore
import com.zalvafen.androidexample.data.config.ConfigRequestHeaderFactory
import com.zalvafen.androidexample.data.config.ConfigResourcePackManager
import com.zalvafen.androidexample.data.config.ResourceSyncResult
import com.zalvafen.androidexample.data.network.ApiResult
import com.zalvafen.androidexample.data.network.NetworkExecutor
import com.zalvafen.androidexample.domain.model.RemoteAppConfig
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ConfigRepository(
    context: Context,
    private val configApiService: ConfigApiService,
    private val configLocalStore: ConfigLocalStore,
    private val resourcePackManager: ConfigResourcePackManager
) {
    companion object {
        private const val TAG = "ConfigRepository"
        /**
         * Public so callers can tell a failure raised locally, because the request headers are not
         * configured, apart from a server or transport error code.
         */
        const val CODE_MISSING_CREDENTIALS = -2001
        private const val UNKNOWN_VERSION = "0.0.0"
    }

    private val applicationContext = context.applicationContext
    private val refreshMutex = Mutex()
    /**
     * SupervisorJob keeps one failed sync from cancelling the scope, so later syncs can still
     * launch; nothing here ever cancels this scope.
     */
    private val resourceSyncScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val resourceSyncMutex = Mutex()

    fun currentConfig(): RemoteAppConfig? = configLocalStore.currentConfig()

    /**
     * Holding the mutex for the whole call keeps concurrent refreshes from interleaving their
     * saves and fallbacks; a second caller waits, then does its own fetch.
     */
    suspend fun refreshConfig(): ConfigLoadResult = refreshMutex.withLock {
        val startAt = SystemClock.elapsedRealtime()
        // Without credentials no request is sent: the result is the cached config, or source NONE
        // if nothing is cached, with failure code -2001.
        if (!ConfigRequestHeaderFactory.isConfigured) {
            return@withLock loadCachedConfig(
                ApiResult.Failure(
                    code = CODE_MISSING_CREDENTIALS,
                    message = "WMail config AppKey is missing"
                )
            )
        }

        when (val result = NetworkExecutor.executeNonNull {
            configApiService.getConfig(
                headers = ConfigRequestHeaderFactory.create(LanguageManager.currentLanguageCode()),
                appVersion = resolveAppVersionName(),
                configType = 1
            )
        }) {
            is ApiResult.Success -> {
                // Saving before the sync starts lets currentConfig return the new config while
                // resources are still downloading.
                configLocalStore.saveConfig(result.data)
                syncResourcesInBackground(result.data)
                Log.i(
                    TAG,
                    "配置加载完成: source=NETWORK, durationMs=${SystemClock.elapsedRealtime() - startAt}"
                )
                ConfigLoadResult(config = result.data, source = ConfigSource.NETWORK)
            }

            is ApiResult.Failure -> loadCachedConfig(result).also { fallback ->
                Log.w(
                    TAG,
                    "配置加载回退: source=${fallback.source}, code=${result.code}, durationMs=${SystemClock.elapsedRealtime() - startAt}"
                )
            }
        }
    }

    /**
     * The failure stays on the result even when cached data is returned, so callers can tell a
     * CACHE load apart from a fresh one.
     */
    private fun loadCachedConfig(failure: ApiResult.Failure): ConfigLoadResult {
        val cachedConfig = configLocalStore.currentConfig()
        cachedConfig?.let { syncResourcesInBackground(it) }
        return ConfigLoadResult(
            config = cachedConfig,
            source = cachedConfig?.let { ConfigSource.CACHE } ?: ConfigSource.NONE,
            failure = failure
        )
    }

    private fun syncResourcesInBackground(config: RemoteAppConfig) {
        resourceSyncScope.launch {
            resourceSyncMutex.withLock {
                val startAt = SystemClock.elapsedRealtime()
                // A null summary means the sync threw, and the log then reports zero requested,
                // updated and failed.
                val summary = syncResourcesSafely(config)
                Log.i(
                    TAG,
                    "资源同步结束: requested=${summary?.requestedCount ?: 0}, updated=${summary?.updatedCount ?: 0}, failed=${summary?.failedCount ?: 0}, durationMs=${SystemClock.elapsedRealtime() - startAt}"
                )
            }
        }
    }

    private suspend fun syncResourcesSafely(config: RemoteAppConfig): ResourceSyncResult? = try {
        resourcePackManager.sync(config)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.w(TAG, "资源同步异常: message=${e.message}", e)
        null
    }

    private fun resolveAppVersionName(): String {
        "1.0.0".takeIf { it.isNotBlank() }?.let { return it }
        return runCatching {
            applicationContext.packageManager
                .getPackageInfo(applicationContext.packageName, 0)
                .versionName
                .orEmpty()
        }.getOrDefault(UNKNOWN_VERSION)
    }
}
