/*
 * Clears the app cache on the IO dispatcher, writes the new size into a Compose state, resets the
 * clearing flag and shows a localized toast chosen by whether clearing succeeded.
 */
package com.zalvafen.androidexample.presentation.page.setting

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.zalvafen.androidexample.common.LanguageManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 清理缓存后刷新缓存大小并提示结果；清理失败时重新计算当前缓存大小。
 */
internal suspend fun clearCacheAndReport(
    context: Context,
    cacheSizeBytes: MutableLongState,
    isClearingCache: MutableState<Boolean>,
) {
    val result = withContext(Dispatchers.IO) { clearCacheResult(context) }
    // A failed clear yields no size, so the cache is measured again on IO, falling back to 0.
    val refreshedSize = result.getOrNull() ?: withContext(Dispatchers.IO) {
        loadCacheSizeAfterFailure(context)
    }
    // On success this is the Long returned by clearCache.
    cacheSizeBytes.longValue = refreshedSize
    isClearingCache.value = false
    Toast.makeText(
        context,
        LanguageManager.text(
            if (result.isSuccess) {
                "me.clear_cache_success"
            } else {
                "settings.clear_cache_failed"
            },
        ),
        Toast.LENGTH_SHORT,
    ).show()
}
