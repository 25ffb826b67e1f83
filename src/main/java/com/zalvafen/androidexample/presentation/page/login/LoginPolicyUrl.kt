/*
 * Builds the address of a localized login policy page from a base URL, a language code and the
 * page's file prefix. It returns null when the base is null or blank, or when it does not parse as
 * an HTTP URL.
 */
package com.zalvafen.androidexample.presentation.page.login

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal fun resolveLoginPolicyUrl(
    policyBaseUrl: String?,
    languageCode: String,
    page: LoginPolicyPage
): String? {
    val normalizedPolicyBaseUrl = policyBaseUrl?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }
        ?: return null

    val languageSuffix = policyLanguageSuffix(languageCode)

    val policyFileName = "${page.filePrefix}_$languageSuffix.html"
    // The added trailing slash makes resolve append the file name rather than replace the last
    // segment, so base path /docs yields /docs/privacypolicy_en.html.
    return "$normalizedPolicyBaseUrl/"
        .toHttpUrlOrNull()
        ?.resolve(policyFileName)
        ?.toString()
}

private fun policyLanguageSuffix(languageCode: String): String {
    // Matching ignores case, and any unlisted code falls back to en.
    return when (languageCode.lowercase()) {
        "zh-hans", "zh-cn", "zh" -> "zh-hans"
        "zh-hant", "zh-tw", "zh-hk" -> "zh-hant"
        else -> "en"
    }
}
