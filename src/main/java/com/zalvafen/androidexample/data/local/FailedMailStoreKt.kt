@file:JvmName("FailedMailStoreKt")

package com.zalvafen.androidexample.data.local

import java.util.Locale

/**
 * Locale.ROOT keeps lowercasing independent of the device locale.
 */
internal fun String.normalizedAccount(): String = trim().lowercase(Locale.ROOT)
