/*
 * Reads the cache size and turns any exception into 0, so callers always get a number.
 */
package com.zalvafen.androidexample.presentation.page.setting

import android.content.Context

import com.zalvafen.androidexample.data.local.AppCacheManager

/**
 * 计算缓存占用大小。取不到不当错误处理，按 0 处理。
 */
internal fun loadCacheSize(context: Context): Long = runCatching {
    AppCacheManager.cacheSizeBytes(context)
}.getOrDefault(0L)
