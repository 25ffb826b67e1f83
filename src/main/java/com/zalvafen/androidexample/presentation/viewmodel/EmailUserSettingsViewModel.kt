/*
 * Uploads an avatar image and then records its URL for a tenant email account, returning every
 * outcome as an ApiResult rather than throwing, except for coroutine cancellation. All work runs
 * on the injected dispatcher, and the ID and file checks happen before any network call. Defaults
 * come from BusinessComponent and a new RemoteFileUploader, and both can be passed in through the
 * constructor.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import com.zalvafen.androidexample.data.business.BusinessComponent
import com.zalvafen.androidexample.data.business.accountsettings.WMailAccountSettingsGateway
import com.zalvafen.androidexample.data.file.RemoteFileUploader
import com.zalvafen.androidexample.data.network.ApiResult
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Coordinates the avatar upload and persistence flow.
 */
internal class EmailUserSettingsViewModel(
    private val accountSettingsGateway: WMailAccountSettingsGateway =
        BusinessComponent.accountSettingsRepository,
    private val remoteFileUploader: RemoteFileUploader = RemoteFileUploader(),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : BaseViewModel() {

    /**
     * Uploads the avatar file and saves its URL through the account settings gateway.
     * The uploaded file is deleted again if saving the URL fails.
     */
    suspend fun updateAvatar(
        tenantId: Int,
        tenantEmailId: Long,
        userId: Long,
        avatarFile: File
    ): ApiResult<Unit> = withContext(ioDispatcher) {
        // userId is not checked here; a non-positive userId is instead sent as null to the
        // uploader.
        if (tenantId <= 0 ||
            tenantEmailId <= 0L
        ) {
            return@withContext ApiResult.Failure(
                CODE_INVALID_AVATAR_TARGET,
                "Avatar account target is invalid"
            )
        }
        // isFile is false for missing paths and directories; zero length rejects empty files.
        if (!avatarFile.isFile || avatarFile.length() <= 0L) {
            return@withContext ApiResult.Failure(
                CODE_INVALID_AVATAR_FILE,
                "Avatar file is unavailable"
            )
        }

        // The whole file is read into memory and always sent as avatar.jpg with a JPEG type;
        // tenantId already passed the check above, so its takeIf always keeps it, while userId 0
        // becomes null.
        val uploaded = try {
            remoteFileUploader.uploadAvatar(
                AVATAR_FILE_NAME,
                AVATAR_MIME_TYPE,
                avatarFile.readBytes(),
                tenantId.toLong().takeIf { it > 0L },
                userId.takeIf { it > 0L }
            )
        } catch (error: CancellationException) {
            // Rethrowing keeps coroutine cancellation propagating instead of turning it into a
            // Failure result.
            throw error
        } catch (error: Exception) {
            // Any other upload error becomes CODE_AVATAR_UPLOAD_FAILED, with a null message mapped
            // to an empty string.
            return@withContext ApiResult.Failure(
                CODE_AVATAR_UPLOAD_FAILED,
                error.message.orEmpty(),
                error
            )
        }

        // The gateway's result is returned unchanged in both branches.
        when (
            val update = accountSettingsGateway.updateAvatar(
                tenantEmailId,
                uploaded.url
            )
        ) {
            is ApiResult.Success -> update
            is ApiResult.Failure -> {
                // Removes the already uploaded file so a failed save does not leave it stored; the
                // save failure is still returned.
                remoteFileUploader.deleteQuietly(uploaded.url)
                update
            }
        }
    }

    companion object {
        private const val AVATAR_FILE_NAME = "avatar.jpg"
        private const val AVATAR_MIME_TYPE = "image/jpeg"
        /**
         * Public codes let callers tell which local check or the upload step failed.
         */
        const val CODE_INVALID_AVATAR_TARGET = -3_000
        const val CODE_INVALID_AVATAR_FILE = -3_001
        const val CODE_AVATAR_UPLOAD_FAILED = -3_002
    }
}
