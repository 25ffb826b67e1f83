/*
 * Runs one avatar update. It builds the file on the IO dispatcher, sends it through the view
 * model, and on success stores it locally, showing a message either way. The finally block clears
 * the updating flag and deletes any file still held.
 */
package com.zalvafen.androidexample.presentation.page

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zalvafen.androidexample.data.network.ApiResult
import com.zalvafen.androidexample.presentation.viewmodel.EmailUserSettingsViewModel
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runAvatarUpdate(
    settingsViewModel: EmailUserSettingsViewModel,
    tenantId: Int,
    tenantEmailId: Long,
    userId: Long,
    context: Context,
    prepareAvatar: () -> File,
    isAvatarUpdating: MutableState<Boolean>
) {
    // Non-null only while this function still owns the file.
    var preparedFile: File? = null
    try {
        val avatarFile = withContext(Dispatchers.IO) { prepareAvatarFile(prepareAvatar) }
        preparedFile = avatarFile
        when (settingsViewModel.updateAvatar(tenantId, tenantEmailId, userId, avatarFile)) {
            is ApiResult.Success -> {
                // If saving throws, preparedFile is still set, so the file is deleted and the
                // failure message is shown.
                withContext(Dispatchers.IO) { savePreparedAvatarFile(context, tenantEmailId, avatarFile) }
                // The store now holds the file, so finally must not delete it.
                preparedFile = null
                showAvatarMessage(context, "settings.corporate.avatar_saved")
            }
            is ApiResult.Failure -> {
                showAvatarMessage(context, "settings.corporate.avatar_failed")
            }
        }
    } catch (error: CancellationException) {
        // Rethrown so that cancellation is not shown as a failed update.
        throw error
    } catch (error: Exception) {
        showAvatarMessage(context, "settings.corporate.avatar_failed")
    } finally {
        // A prepared file that was not handed over to the store is discarded
        preparedFile?.delete()
        // Reset on every exit path, including cancellation.
        isAvatarUpdating.value = false
    }
}
