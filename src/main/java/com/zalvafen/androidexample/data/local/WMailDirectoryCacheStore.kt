/*
 * Keeps one JSON copy of each tenant's WMailOrgUserTreeData in private shared preferences, under a
 * key built from the tenant id. Reads, writes and clears all ignore tenant ids of zero or below,
 * and getInstance hands out a single process-wide instance.
 */
package com.zalvafen.androidexample.data.local

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.zalvafen.androidexample.data.business.directory.WMailOrgUserTreeData

/**
 * Caches the WMail directory tree per tenant in shared preferences.
 */
class WMailDirectoryCacheStore private constructor(context: Context) {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    fun read(tenantId: Int): WMailOrgUserTreeData? {
        if (tenantId <= 0) return null
        // A missing entry and JSON that Gson cannot parse both give null, so a corrupt cache looks
        // the same as an empty one.
        val rawValue = preferences.getString(key(tenantId), null) ?: return null
        return runCatching {
            gson.fromJson(rawValue, WMailOrgUserTreeData::class.java)
        }.getOrNull()
    }

    fun write(tenantId: Int, data: WMailOrgUserTreeData) {
        if (tenantId <= 0) return
        // apply writes to disk asynchronously, while later reads through the same preferences see
        // the new value at once.
        preferences.edit().putString(key(tenantId), gson.toJson(data)).apply()
    }

    fun clear(tenantId: Int) {
        if (tenantId <= 0) return
        preferences.edit().remove(key(tenantId)).apply()
    }

    /**
     * Tenant 42 maps to the key "directory_42".
     */
    private fun key(tenantId: Int): String = "$KEY_DIRECTORY_PREFIX$tenantId"

    companion object {
        private const val PREFERENCES_NAME = "wmail_directory_cache"
        private const val KEY_DIRECTORY_PREFIX = "directory_"

        @Volatile
        private var instance: WMailDirectoryCacheStore? = null

        /**
         * Double-checked locking on the volatile field creates one instance. Contexts passed on
         * later calls are ignored, and only the application context is kept.
         */
        fun getInstance(context: Context): WMailDirectoryCacheStore {
            return instance ?: synchronized(this) {
                instance ?: WMailDirectoryCacheStore(context).also { instance = it }
            }
        }
    }
}
