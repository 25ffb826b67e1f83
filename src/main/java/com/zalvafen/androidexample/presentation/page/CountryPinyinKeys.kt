/*
 * Full pinyin and initials for sorting and searching a Chinese country name.
 */
package com.zalvafen.androidexample.presentation.page

internal data class CountryPinyinKeys(
    val fullPinyin: String,
    val initials: String,
)
