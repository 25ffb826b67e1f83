/*
 * Adds device description headers only to requests that already carry a LoginSource header; other
 * requests pass through untouched. Each name and value pair from the provider is added only when
 * the value is not blank and the request has no header of that name. Headers set by the caller
 * therefore take precedence over the provider's values. The constants list the header names used
 * for this device description.
 */
package com.zalvafen.androidexample.data.auth

import okhttp3.Interceptor
import okhttp3.Response

internal class WMailDeviceInfoInterceptor(
    private val deviceInfoProvider: WMailDeviceInfoProvider,
) : Interceptor {
    @Suppress("ReturnCount")
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (request.header(HEADER_LOGIN_SOURCE) == null) {
            return chain.proceed(request)
        }

        val requestBuilder = request.newBuilder()
        // A pair such as DeviceName = "" is skipped, so that header is left off the request rather
        // than sent empty.
        deviceInfoProvider.headers().forEach { (name, value) ->
            if (value.isNotBlank() && request.header(name) == null) {
                requestBuilder.header(name, value)
            }
        }

        return chain.proceed(requestBuilder.build())
    }
}

internal const val HEADER_BRAND = "Brand"
internal const val HEADER_BUNDLE_ID = "BundleId"
internal const val HEADER_DEVICE_ID = "DeviceId"
internal const val HEADER_DEVICE_MODEL = "DeviceModel"
internal const val HEADER_DEVICE_NAME = "DeviceName"
internal const val HEADER_HAS_GOOGLE_PLAY_SERVICES = "IsGooglePlayServices"
internal const val HEADER_IS_EMULATOR = "IsEmulator"
internal const val HEADER_IS_TABLET = "IsTablet"
internal const val HEADER_LOGIN_SOURCE = "LoginSource"
internal const val HEADER_OS_TYPE = "OSType"
internal const val HEADER_OS_VERSION = "OSVersion"
internal const val HEADER_TOTAL_MEMORY = "TotalMemory"
