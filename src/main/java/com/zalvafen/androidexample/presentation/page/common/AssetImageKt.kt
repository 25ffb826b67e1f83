/*
 * Composable that draws an image from the asset image folder, or an empty Spacer with the same
 * modifier when loading fails. It adds the image directory to the name and reads
 * AssetResourceManager's resource version as state. It then asks AssetImageBitmapCache for the
 * bitmap. A version change recomposes this function and starts a fresh load.
 */
package com.zalvafen.androidexample.presentation.page.common

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.DefaultAlpha
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import com.zalvafen.androidexample.common.AssetResourceManager

private const val ASSET_IMAGE_LOG_TAG = "AssetImage"

/**
 * 从 Android asset 的 image 目录加载图片。
 */
@Composable
fun AssetImage(
    imageName: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    alignment: Alignment = Alignment.Center,
    contentScale: ContentScale = ContentScale.Fit,
    alpha: Float = DefaultAlpha,
    colorFilter: ColorFilter? = null
) {
    val context = LocalContext.current
    val assetPath = remember(imageName) { imageName.toImageAssetPath() }
    val resourceVersion = AssetResourceManager.resourceVersion.collectAsState().value
    // Keyed on context, path and version, so a new version makes remember call load again, and
    // that call also clears the shared cache.
    val imageBitmap = remember(context, assetPath, resourceVersion) {
        AssetImageBitmapCache.load(
            context = context,
            assetPath = assetPath,
            resourceVersion = resourceVersion
        )
    }
    if (imageBitmap == null) {
        Spacer(modifier = modifier)
        return
    }
    Image(
        bitmap = imageBitmap,
        contentDescription = contentDescription,
        modifier = modifier,
        alignment = alignment,
        contentScale = contentScale,
        alpha = alpha,
        colorFilter = colorFilter
    )
}

/**
 * 将仓库内图片名称补到 asset 目录的 image 子目录。
 */
private fun String.toImageAssetPath(): String {
    // For example "logo.png" becomes "image/logo.png", while "image/logo.png" stays as it is.
    return if (startsWith("image/")) this else "image/$this"
}
