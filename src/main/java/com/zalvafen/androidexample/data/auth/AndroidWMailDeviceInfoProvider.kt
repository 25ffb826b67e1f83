/*
 * Builds a fixed set of device headers for authentication requests from Build fields, memory info,
 * screen configuration and a device identifier. The headers are computed once per instance on the
 * first call to headers, and the same map is returned afterwards. The identifier prefers the
 * system Android ID. Otherwise it persists a random UUID in private preferences, so it stays
 * stable across launches.
 */
package com.zalvafen.androidexample.data.auth

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.provider.Settings
import java.util.UUID

/**
 * Provides authentication device metadata observed by Android framework APIs.
 */
class AndroidWMailDeviceInfoProvider(
    private val context: Context,
) : WMailDeviceInfoProvider {
    /**
     * Synchronized lazy initialization means concurrent first calls run createHeaders only once.
     */
    private val cachedHeaders: Map<String, String> by lazy(
        mode = LazyThreadSafetyMode.SYNCHRONIZED,
        initializer = ::createHeaders,
    )

    override fun headers(): Map<String, String> = cachedHeaders

    private fun createHeaders(): Map<String, String> {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        val deviceId = getOrCreateDeviceId()
        val isEmulator = isEmulator()
        val isTablet = isTablet()
        // Any exception from the check is reported as false instead of failing header creation.
        val hasGooglePlayServices = runCatching {
            GoogleAuthManager.hasGooglePlayServices(context)
        }.getOrDefault(false)

        // linkedMapOf keeps insertion order. The emulator and tablet booleans become 1 or 0, while
        // IsGooglePlayServices uses true or false.
        return linkedMapOf(
            "DeviceId" to deviceId,
            "DeviceModel" to Build.MODEL,
            "DeviceName" to Build.MODEL,
            "OSType" to ANDROID_OS_TYPE.toString(),
            "OSVersion" to Build.VERSION.RELEASE,
            "TotalMemory" to memoryInfo.totalMem.toString(),
            "IsEmulator" to isEmulator.toIntString(),
            "IsTablet" to isTablet.toIntString(),
            "Brand" to Build.BRAND,
            "IsGooglePlayServices" to hasGooglePlayServices.toString(),
            "BundleId" to context.packageName,
        )
    }

    private fun getOrCreateDeviceId(): String {
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID,
        )?.trim().orEmpty()
        // A null or whitespace-only ID falls through to the stored fallback.
        if (androidId.isNotEmpty()) return androidId

        val preferences = context.getSharedPreferences(
            PREFERENCES_NAME,
            Context.MODE_PRIVATE,
        )
        // apply writes asynchronously. A blank stored value is treated as missing and replaced by
        // a new UUID.
        return preferences.getString(KEY_FALLBACK_DEVICE_ID, null)
            ?.trim()
            ?.takeIf(String::isNotEmpty)
            ?: UUID.randomUUID().toString().also { generated ->
                preferences.edit().putString(KEY_FALLBACK_DEVICE_ID, generated).apply()
            }
    }

    private fun isEmulator(): Boolean =
        Build.FINGERPRINT.startsWith("generic") ||
            Build.FINGERPRINT.contains("emulator", ignoreCase = true) ||
            Build.MODEL.contains("Emulator", ignoreCase = true) ||
            Build.MODEL.contains("Android SDK built for", ignoreCase = true) ||
            Build.MANUFACTURER.contains("Genymotion", ignoreCase = true)

    /**
     * Uses the smallest width, so rotation does not change the result: 600dp counts as a tablet,
     * 411dp does not.
     */
    private fun isTablet(): Boolean =
        context.resources.configuration.smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP

    private fun Boolean.toIntString(): String = if (this) "1" else "0"

    companion object {
        private const val ANDROID_OS_TYPE = 2
        private const val TABLET_MIN_WIDTH_DP = 600

        private const val PREFERENCES_NAME = "wmail_device_info"
        private const val KEY_FALLBACK_DEVICE_ID = "fallback_device_id"
    }
}
