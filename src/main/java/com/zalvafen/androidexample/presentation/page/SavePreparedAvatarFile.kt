/*
 * Passes the prepared avatar and tenant email id to AvatarImageStore.savePreparedAvatar and
 * returns the file it gives back.
 */
package com.zalvafen.androidexample.presentation.page

import android.content.Context
import com.zalvafen.androidexample.data.local.AvatarImageStore
import java.io.File

internal suspend fun savePreparedAvatarFile(
    context: Context,
    tenantEmailId: Long,
    avatarFile: File
): File {
    return AvatarImageStore.savePreparedAvatar(context, tenantEmailId, avatarFile)
}
