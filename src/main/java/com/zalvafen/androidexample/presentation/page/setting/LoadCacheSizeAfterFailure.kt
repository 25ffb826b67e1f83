/*
 * Performs the same measurement as loadCacheSize; clearCacheAndReport uses it after a failed
 * clear, and any exception yields 0.
 */
package com.zalvafen.androidexample.presentation.page.setting

import android.content.Context

import com.zalvafen.androidexample.data.local.AppCacheManager

/**
 * 清理缓存失败后重新计算缓存占用大小，取不到按 0 处理。
 */
internal fun loadCacheSizeAfterFailure(context: Context): Long = runCatching {
    AppCacheManager.cacheSizeBytes(context)
}.getOrDefault(0L)
