/*
 * Builds the header map for config requests. create refuses to run unless both credentials are
 * non-blank. It then stamps the current time and a fresh nonce, and encrypts their concatenation
 * with the app code using the license key. It returns those values plus the caller's language and,
 * when one is given, the upper-cased country.
 */
package com.zalvafen.androidexample.data.config

import java.util.Locale

object ConfigRequestHeaderFactory {
    private const val CONFIG_APP_CODE = "YOUR_APP_CODE"
    private const val CONFIG_LICENSE_HEX = ""

    private const val HEADER_APP_CODE = "appCode"
    private const val HEADER_NONCE = "nonce"
    private const val HEADER_TIMESTAMP = "timeStamp"
    private const val HEADER_LICENSE = "license"
    private const val HEADER_ACCEPT_LANGUAGE = "acceptLanguage"
    private const val HEADER_COUNTRY_CODE = "countryCode"

    val isConfigured: Boolean
        get() = CONFIG_APP_CODE.isNotBlank() && CONFIG_LICENSE_HEX.isNotBlank()

    fun create(
        languageCode: String,
        countryCode: String = Locale.getDefault().country
    ): Map<String, String> {
        check(isConfigured) { "WMail config credentials are not configured" }

        val appCode = CONFIG_APP_CODE
        val timestamp = System.currentTimeMillis()
        val nonce = ConfigNonceGenerator.generate()
        // The order is nonce, then epoch millis, then app code. For example, nonce "ab", time 1700
        // and code "X" give "ab1700X".
        val licensePlainText = nonce + timestamp + appCode
        val encryptedLicense = ConfigLicenseCipher.encrypt(
            plainText = licensePlainText,
            key = CONFIG_LICENSE_HEX
        )

        return buildMap {
            put(HEADER_APP_CODE, appCode)
            put(HEADER_NONCE, nonce)
            put(HEADER_TIMESTAMP, timestamp.toString())
            put(HEADER_LICENSE, encryptedLicense)
            put(HEADER_ACCEPT_LANGUAGE, languageCode)
            // A blank country leaves the header out entirely instead of sending an empty value.
            countryCode.takeIf { it.isNotBlank() }?.uppercase()?.let {
                put(HEADER_COUNTRY_CODE, it)
            }
        }
    }
}
