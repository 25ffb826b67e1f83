/*
 * Supplies a composable with the decoded avatar bitmap for a tenant email id, or null, loading it
 * off the main thread and reloading when the id or the store's avatar revision changes.
 */
package com.zalvafen.androidexample.presentation.page.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zalvafen.androidexample.data.local.AvatarImageStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun rememberCorporateAvatarImage(
    tenantEmailId: Long
): ImageBitmap? {
    val context = LocalContext.current
    val avatarRevision by AvatarImageStore.avatarRevision.collectAsStateWithLifecycle()
    // Keyed on the id, so a new id starts from null rather than briefly showing the previous
    // tenant's image.
    var avatarImage by remember(tenantEmailId) { mutableStateOf<ImageBitmap?>(null) }

    // Reload whenever the id changes or the store reports a new avatar revision
    LaunchedEffect(tenantEmailId, avatarRevision) {
        // Ids of zero or below skip the store and yield null.
        avatarImage = if (tenantEmailId <= 0L) {
            null
        } else {
            // A missing avatar file leaves the result null.
            withContext(Dispatchers.IO) {
                AvatarImageStore.findAvatarFile(context, tenantEmailId)
                    ?.let(AvatarImageStore::decodeAvatarPreview)
            }?.asImageBitmap()
        }
    }

    // The first composition gets null; the loaded bitmap arrives on recomposition.
    return avatarImage
}
