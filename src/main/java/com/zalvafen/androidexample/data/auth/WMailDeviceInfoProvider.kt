/*
 * Supplies the header names and values that WMailDeviceInfoInterceptor adds to requests.
 */
package com.zalvafen.androidexample.data.auth

internal interface WMailDeviceInfoProvider {
    fun headers(): Map<String, String>
}
