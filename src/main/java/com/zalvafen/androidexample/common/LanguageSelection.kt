/*
 * Language choices, each with its preference value and a code; a null code means the code comes
 * from the device locale.
 */
package com.zalvafen.androidexample.common

enum class LanguageSelection(
    val storedValue: String,
    val languageCode: String?,
) {
    FollowSystem("system", null),
    English("english", ""),
    SimplifiedChinese("simplified_chinese", "zh-Hans"),
}
