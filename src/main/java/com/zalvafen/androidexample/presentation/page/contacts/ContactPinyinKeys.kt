/*
 * Holds two pinyin strings for a contact: the full spelling and its initials.
 */
package com.zalvafen.androidexample.presentation.page.contacts

internal data class ContactPinyinKeys(
    val fullPinyin: String,
    val initials: String
)
