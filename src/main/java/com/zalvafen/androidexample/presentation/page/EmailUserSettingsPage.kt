package com.zalvafen.androidexample.presentation.page

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.zalvafen.androidexample.data.local.AvatarImageStore
import com.zalvafen.androidexample.presentation.viewmodel.EmailUserSettingsViewModel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private fun isAvatarSheetVisible(avatarSheetVisible: MutableState<Boolean>): Boolean = avatarSheetVisible.value

private fun setAvatarSheetVisible(avatarSheetVisible: MutableState<Boolean>, value: Boolean) {
    avatarSheetVisible.value = value
}

private fun pendingCameraImagePath(pendingCameraImagePath: MutableState<String?>): String? = pendingCameraImagePath.value

private fun setPendingCameraImagePath(pendingCameraImagePath: MutableState<String?>, value: String?) {
    pendingCameraImagePath.value = value
}

// Also called from the avatar update coroutine.
internal fun setIsAvatarUpdating(avatarUpdating: MutableState<Boolean>, value: Boolean) {
    avatarUpdating.value = value
}

private fun isAvatarUpdating(avatarUpdating: MutableState<Boolean>): Boolean = avatarUpdating.value

private fun isLogoutDialogVisible(logoutDialogVisible: MutableState<Boolean>): Boolean = logoutDialogVisible.value

private fun setLogoutDialogVisible(logoutDialogVisible: MutableState<Boolean>, value: Boolean) {
    logoutDialogVisible.value = value
}

private fun startAvatarUpdateIfIdle(
    coroutineScope: CoroutineScope,
    avatarUpdating: MutableState<Boolean>,
    settingsViewModel: EmailUserSettingsViewModel,
    tenantId: Int,
    tenantEmailId: Long,
    userId: Long,
    context: Context,
    prepareAvatar: () -> File
) {
    // The flag is set before the coroutine starts, so a second request that arrives before the
    // first one runs is ignored instead of starting a parallel upload.
    if (isAvatarUpdating(avatarUpdating)) return
    setIsAvatarUpdating(avatarUpdating, true)
    coroutineScope.launch {
        // An IllegalArgumentException from preparing the avatar is reported as an invalid image.
        // Any other failure gets the generic message. The flag is cleared first so the user can
        // retry.
        val preparedAvatar = runCatching { prepareAvatar() }.getOrElse { error ->
            val errorMessage = if (error is IllegalArgumentException) {
                "settings.corporate.avatar_invalid_image"
            } else {
                "settings.corporate.avatar_failed"
            }
            setIsAvatarUpdating(avatarUpdating, false)
            showAvatarMessage(context, errorMessage)
            return@launch
        }
        settingsViewModel.updateAvatarWithDetail(
            tenantId = tenantId,
            tenantEmailId = tenantEmailId,
            userId = userId,
            fileName = preparedAvatar.name,
            fileAsset = { preparedAvatar }
        ) { result ->
            preparedAvatar.delete()
            // The prepared file is deleted and the flag is cleared on every result, not only on
            // success.
            setIsAvatarUpdating(avatarUpdating, false)
            val message = result?.message
            val errorMessage = when {
                // Only a successful result with a blank message counts as success. A non-blank
                // message is shown as the error even if the result reports success. A null result
                // falls back to the generic failure.
                result?.isSuccessful == true && message.isNullOrBlank() -> {
                    showAvatarMessage(context, "settings.corporate.avatar_updated")
                    return@updateAvatarWithDetail
                }
                message.isNullOrBlank() -> "settings.corporate.avatar_failed"
                else -> message
            }
            showAvatarMessage(context, errorMessage)
        }
    }
}

private fun onImagePicked(
    startAvatarUpdate: (() -> File) -> Unit,
    context: Context,
    imageUri: Uri?
) {
    // A null Uri means no image was chosen, so no update starts.
    if (imageUri == null) return
    startAvatarUpdate {
        AvatarImageStore.prepareAvatar(context, imageUri)
    }
}

private fun onPhotoTaken(
    startAvatarUpdate: (() -> File) -> Unit,
    coroutineScope: CoroutineScope,
    pendingCameraImagePath: MutableState<String?>,
    context: Context,
    photoSaved: Boolean
) {
    val cameraImagePath = pendingCameraImagePath(pendingCameraImagePath)
    // The pending path is cleared before anything else, so a later result can never reuse this
    // capture's file.
    setPendingCameraImagePath(pendingCameraImagePath, null)
    val cameraImageFile = cameraImagePath?.let(::File) ?: return
    if (photoSaved) {
        startAvatarUpdate {
            // The camera file is deleted once preparation ends, even if preparation throws. Only
            // the prepared copy is uploaded.
            try {
                AvatarImageStore.prepareAvatar(context, cameraImageFile)
            } finally {
                cameraImageFile.delete()
            }
        }
        return
    }

    // The capture was cancelled, so the empty camera file is discarded off the main thread.
    coroutineScope.launch(Dispatchers.IO) {
        cameraImageFile.delete()
    }
}

private fun launchCameraCapture(
    context: Context,
    takePhotoLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingCameraImagePath: MutableState<String?>
) {
    // The camera feature is checked before any file is created, so nothing is left to clean up.
    if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
        showAvatarMessage(context, "settings.corporate.camera_unavailable")
        return
    }

    // This is declared outside the try so the catch can delete a file that was created before the
    // launch failed.
    var cameraImageFile: File? = null
    try {
        cameraImageFile = AvatarImageStore.createCameraImageFile(context)
        setPendingCameraImagePath(pendingCameraImagePath, cameraImageFile.absolutePath)
        takePhotoLauncher.launch(AvatarImageStore.cameraImageUri(context, cameraImageFile))
    } catch (error: Exception) {
        cameraImageFile?.delete()
        setPendingCameraImagePath(pendingCameraImagePath, null)
        val errorMessage = when (error) {
            is ActivityNotFoundException, is SecurityException -> "settings.corporate.camera_unavailable"
            else -> "settings.corporate.avatar_failed"
        }
        showAvatarMessage(context, errorMessage)
    }
}

private fun onCameraOptionSelected(launchCamera: () -> Unit, avatarSheetVisible: MutableState<Boolean>) {
    setAvatarSheetVisible(avatarSheetVisible, false)
    launchCamera()
}

private fun onGalleryOptionSelected(launchImagePicker: () -> Unit, avatarSheetVisible: MutableState<Boolean>) {
    setAvatarSheetVisible(avatarSheetVisible, false)
    launchImagePicker()
}

private fun onLogoutConfirmed(onLogoutConfirmed: () -> Unit, logoutDialogVisible: MutableState<Boolean>) {
    setLogoutDialogVisible(logoutDialogVisible, false)
    onLogoutConfirmed()
}
