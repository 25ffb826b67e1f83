/*
 * Keeps decoded asset bitmaps in memory by path, for one resource version at a time. A call with a
 * different version empties the map first. Load is synchronized on the object. A failed open or
 * decode is logged and returns null without being cached, so a later call tries again.
 */
package com.zalvafen.androidexample.presentation.page.common

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Log
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.zalvafen.androidexample.common.AssetResourceManager

/**
 * 公共资源图片位图缓存。
 */
internal object AssetImageBitmapCache {
    private val imageBitmaps = mutableMapOf<String, ImageBitmap>()
    private var cachedResourceVersion = -1L

    /**
     * 加载图片位图，并在当前版本内缓存结果。
     */
    @Synchronized
    fun load(
        context: Context,
        assetPath: String,
        resourceVersion: Long
    ): ImageBitmap? {
        // Any version change, even back to an older number, drops every cached bitmap before the
        // lookup.
        if (cachedResourceVersion != resourceVersion) {
            imageBitmaps.clear()
            cachedResourceVersion = resourceVersion
        }
        imageBitmaps[assetPath]?.let { return it }
        return try {
            AssetResourceManager.open(context, assetPath).use { input ->
                val bitmap = checkNotNull(BitmapFactory.decodeStream(input)).asImageBitmap()
                imageBitmaps[assetPath] = bitmap
                bitmap
            }
        } catch (error: Throwable) {
            Log.e("AssetImage", "公共图片加载失败：$assetPath", error)
            null
        }
    }
}
