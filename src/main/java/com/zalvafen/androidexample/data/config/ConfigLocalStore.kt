package com.zalvafen.androidexample.data.config

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zalvafen.androidexample.domain.model.RemoteAppConfig

class ConfigLocalStore(
    context: Context,
    private val gson: Gson
) {

    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    @Volatile
    private var cachedConfig: RemoteAppConfig? = readConfig()

    /**
     * 返回当前本地缓存配置。
     * Return the locally cached app config, if available.
     */
    fun currentConfig(): RemoteAppConfig? = cachedConfig

    /**
     * 持久化最新远程配置并刷新内存缓存。
     * Persist the latest remote config and refresh the in-memory cache.
     */
    @Synchronized
    fun saveConfig(config: RemoteAppConfig) {
        cachedConfig = config
        preferences.edit()
            .putString(KEY_CONFIG_JSON, gson.toJson(config))
            .apply()
    }

    /**
     * 读取已安装资源包的 hash 映射。
     * Return the installed resource-pack hashes keyed by resource name.
     */
    fun resourceHashes(): Map<String, String> {
        val json = preferences.getString(KEY_RESOURCE_HASHES_JSON, null) ?: return emptyMap()
        return runCatching {
            gson.fromJson<Map<String, String>>(
                json,
                object : TypeToken<Map<String, String>>() {}.type
            ) ?: emptyMap()
        }.getOrDefault(emptyMap())
    }

    /**
     * 读取资源名与文件路径的映射关系。
     * Return the mapping between resource names and their file paths.
     */
    fun resourceFilePaths(): Map<String, Set<String>> {
        val json = preferences.getString(KEY_RESOURCE_FILE_PATHS_JSON, null) ?: return emptyMap()
        return runCatching {
            gson.fromJson<Map<String, Set<String>>>(
                json,
                object : TypeToken<Map<String, Set<String>>>() {}.type
            ) ?: emptyMap()
        }.getOrDefault(emptyMap())
    }

    /**
     * 读取资源下载失败后的重试状态。
     * Return persisted retry state keyed by failed resource name.
     */
    fun resourceRetryStates(): Map<String, ConfigResourceRetryState> {
        val json = preferences.getString(KEY_RESOURCE_RETRY_STATES_JSON, null) ?: return emptyMap()
        return runCatching {
            gson.fromJson<Map<String, ConfigResourceRetryState>>(
                json,
                object : TypeToken<Map<String, ConfigResourceRetryState>>() {}.type
            ) ?: emptyMap()
        }.getOrDefault(emptyMap())
    }

    /**
     * 保存某个资源包的 hash 与文件列表。
     * Persist the installed hash and file list for one resource pack.
     */
    @Synchronized
    fun saveResourceState(resourceName: String, resourceHash: String, filePaths: Set<String>) {
        val hashes = resourceHashes().toMutableMap()
        hashes[resourceName] = resourceHash
        val paths = resourceFilePaths().toMutableMap()
        paths[resourceName] = filePaths

        preferences.edit()
            .putString(KEY_RESOURCE_HASHES_JSON, gson.toJson(hashes))
            .putString(KEY_RESOURCE_FILE_PATHS_JSON, gson.toJson(paths))
            .apply()
    }

    /**
     * 记录资源下载失败状态，并写入下一次允许重试的时间点。
     * Persist one failed resource attempt together with its next retry time.
     */
    @Synchronized
    fun saveResourceRetryState(
        resourceName: String,
        resourceHash: String,
        resourceUrl: String,
        retryAfterMillis: Long
    ) {
        val states = resourceRetryStates().toMutableMap()
        states[resourceName] = ConfigResourceRetryState(
            resourceHash,
            resourceUrl,
            retryAfterMillis
        )
        preferences.edit()
            .putString(KEY_RESOURCE_RETRY_STATES_JSON, gson.toJson(states))
            .apply()
    }

    /**
     * 清除某个资源的失败状态。
     * Remove one resource retry state.
     */
    @Synchronized
    fun clearResourceRetryState(resourceName: String) {
        val states = resourceRetryStates().toMutableMap()
        if (states.remove(resourceName) == null) {
            return
        }
        preferences.edit()
            .putString(KEY_RESOURCE_RETRY_STATES_JSON, gson.toJson(states))
            .apply()
    }

    /**
     * 从 SharedPreferences 恢复上一次成功写入的配置快照。
     * Restore the last successfully persisted config snapshot.
     */
    private fun readConfig(): RemoteAppConfig? {
        val json = preferences.getString(KEY_CONFIG_JSON, null) ?: return null
        return runCatching {
            gson.fromJson(json, RemoteAppConfig::class.java)
        }.getOrNull()
    }

    private companion object {
        const val PREFERENCES_NAME = "remote_app_config"
        const val KEY_CONFIG_JSON = "config_json"
        const val KEY_RESOURCE_HASHES_JSON = "resource_hashes_json"
        const val KEY_RESOURCE_FILE_PATHS_JSON = "resource_file_paths_json"
        const val KEY_RESOURCE_RETRY_STATES_JSON = "resource_retry_states_json"
    }
}
