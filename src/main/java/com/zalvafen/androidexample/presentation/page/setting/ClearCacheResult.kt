/*
 * Wraps the cache-clearing call so any thrown exception becomes a failed Result instead of
 * propagating.
 */
package com.zalvafen.androidexample.presentation.page.setting

import android.content.Context

import com.zalvafen.androidexample.data.local.AppCacheManager

internal fun clearCacheResult(context: Context): Result<Long> = runCatching {
    AppCacheManager.clearCache(context)
}
