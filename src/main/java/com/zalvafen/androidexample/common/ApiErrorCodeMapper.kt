/*
 * Turns a numeric error code into a text key of the form E followed by the code, falling back
 * first to the given key and then to the generic key when no text exists.
 */
package com.zalvafen.androidexample.common

object ApiErrorCodeMapper {
    const val GENERIC_ERROR_KEY = "E9999"
    private val ERROR_CODE_KEY_REGEX = Regex("^E\\d+$")

    fun keyOf(code: Int): String = "E$code"

    fun isErrorCodeKey(key: String): Boolean = key.matches(ERROR_CODE_KEY_REGEX)

    fun resolveKey(
        code: Int,
        fallbackKey: String,
        hasText: (String) -> Boolean = LanguageManager::hasText
    ): String {
        // Negative codes skip the mapped key, so code 404 tries E404 first, while -1 goes straight
        // to the fallback.
        if (code >= 0) {
            val mappedKey = keyOf(code)
            if (hasText(mappedKey)) return mappedKey
        }
        if (hasText(fallbackKey)) return fallbackKey
        if (hasText(GENERIC_ERROR_KEY)) return GENERIC_ERROR_KEY
        // When no candidate has text, the fallback key is still returned.
        return fallbackKey
    }

    fun resolveText(code: Int, fallbackKey: String): String {
        return LanguageManager.text(resolveKey(code, fallbackKey))
    }
}
