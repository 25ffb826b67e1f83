/*
 * Keeps one JPEG avatar per account under the app's files directory, named by a hash of the
 * account key. An image from a content Uri is first copied to a staging file. prepareAvatar then
 * decodes it, shrinks it to at most 1024 pixels on the longer side and re-encodes it into a second
 * staging file. savePreparedAvatar moves that file over the account's avatar and increments
 * avatarRevision. Prepare and save can be called separately; between the two calls the caller owns
 * the prepared file. Camera captures go to temporary files in the cache directory, shared through
 * a FileProvider Uri.
 */
package com.zalvafen.androidexample.data.local

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object AvatarImageStore {

    private const val AVATAR_DIRECTORY_NAME = "avatar_images"
    private const val CAMERA_DIRECTORY_NAME = "avatar_camera"
    private const val CAMERA_FILE_PREFIX = "avatar_capture_"
    private const val FILE_PROVIDER_AUTHORITY_SUFFIX = ".avatar.fileprovider"
    private const val IMAGE_FILE_SUFFIX = ".jpg"
    private const val MAX_AVATAR_IMAGE_SIZE = 1024
    private const val MAX_PREVIEW_IMAGE_SIZE = 256
    private const val AVATAR_JPEG_QUALITY = 90
    private const val STAGING_FILE_PREFIX = "avatar_staging_"

    /**
     * Incremented once per successful save, so observers learn that some avatar changed but not
     * which one.
     */
    private val mutableAvatarRevision = MutableStateFlow(0L)
    val avatarRevision: StateFlow<Long> = mutableAvatarRevision.asStateFlow()

    /**
     * Returns null for a missing or zero-length file, so an empty leftover is never treated as an
     * avatar.
     */
    fun findAvatarFile(context: Context, email: String): File? =
        avatarFile(context, email).takeIf { it.isFile && it.length() > 0L }

    /**
     * Tenant ids become a "tenant-email-<id>" key that is hashed like an address and shares the
     * same directory.
     */
    fun findAvatarFile(context: Context, tenantEmailId: Long): File? =
        findAvatarFile(context, tenantEmailId.toAvatarStorageKey())

    /**
     * The file lives under cacheDir, so AppCacheManager.clearCache also deletes pending captures.
     */
    fun createCameraImageFile(context: Context): File {
        val cameraDirectory = File(context.applicationContext.cacheDir, CAMERA_DIRECTORY_NAME)
        ensureDirectory(cameraDirectory)
        return File.createTempFile(CAMERA_FILE_PREFIX, IMAGE_FILE_SUFFIX, cameraDirectory)
    }

    /**
     * getUriForFile throws if no provider with this authority covers the camera directory.
     */
    fun cameraImageUri(context: Context, cameraImageFile: File): Uri =
        FileProvider.getUriForFile(
            context,
            "${context.packageName}$FILE_PROVIDER_AUTHORITY_SUFFIX",
            cameraImageFile,
        )

    /**
     * The finally block always deletes the prepared file; after a successful move it no longer
     * exists, so the delete does nothing.
     */
    fun saveAvatar(context: Context, email: String, sourceUri: Uri): File {
        val preparedFile = prepareAvatar(context, sourceUri)
        return try {
            savePreparedAvatar(context, email, preparedFile)
        } finally {
            preparedFile.delete()
        }
    }

    /**
     * Decoding needs a File, so the Uri content is copied first. That raw copy is deleted in every
     * case, and the returned second staging file must be deleted or saved by the caller.
     */
    fun prepareAvatar(context: Context, sourceUri: Uri): File {
        val avatarDirectory = avatarDirectory(context)
        val tempFile = File.createTempFile(STAGING_FILE_PREFIX, IMAGE_FILE_SUFFIX, avatarDirectory)
        try {
            // openInputStream can return null, which is turned into an explicit IOException.
            context.contentResolver.openInputStream(sourceUri).use { input ->
                if (input == null) {
                    throw IOException("Unable to open selected avatar image")
                }
                tempFile.outputStream().buffered().use { output ->
                    input.copyTo(output)
                }
            }
            return prepareAvatar(context, tempFile)
        } finally {
            tempFile.delete()
        }
    }

    fun saveAvatar(context: Context, email: String, sourceFile: File): File {
        val preparedFile = prepareAvatar(context, sourceFile)
        return try {
            savePreparedAvatar(context, email, preparedFile)
        } finally {
            preparedFile.delete()
        }
    }

    fun prepareAvatar(context: Context, sourceFile: File): File {
        // Missing or empty sources are rejected before any decode work.
        if (!sourceFile.isFile || sourceFile.length() <= 0L) {
            throw IOException("Avatar source image is empty")
        }

        val decodedBitmap = decodeImage(sourceFile, MAX_AVATAR_IMAGE_SIZE)
        val outputFile = File.createTempFile(STAGING_FILE_PREFIX, IMAGE_FILE_SUFFIX, avatarDirectory(context))
        try {
            outputFile.outputStream().buffered().use { output ->
                if (!decodedBitmap.compress(Bitmap.CompressFormat.JPEG, AVATAR_JPEG_QUALITY, output)) {
                    throw IOException("Unable to encode avatar image")
                }
            }
        } catch (throwable: Exception) {
            outputFile.delete()
            throw throwable
        } finally {
            decodedBitmap.recycle()
        }
        return outputFile
    }

    fun savePreparedAvatar(context: Context, email: String, preparedFile: File): File {
        // The check is repeated because callers can pass a prepared file made outside
        // prepareAvatar.
        if (!preparedFile.isFile || preparedFile.length() <= 0L) {
            throw IOException("Prepared avatar image is empty")
        }

        val targetFile = avatarFile(context, email)
        replaceFile(sourceFile = preparedFile, targetFile = targetFile)
        // Bumped only after the move succeeded.
        mutableAvatarRevision.update { it + 1L }
        return targetFile
    }

    fun savePreparedAvatar(context: Context, tenantEmailId: Long, preparedFile: File): File =
        savePreparedAvatar(context, tenantEmailId.toAvatarStorageKey(), preparedFile)

    fun decodeAvatarPreview(avatarFile: File): Bitmap? =
        runCatching { decodeImage(avatarFile, MAX_PREVIEW_IMAGE_SIZE) }.getOrNull()

    /**
     * The key is trimmed and lowercased before hashing, so keys that differ only in surrounding
     * spaces or letter case share one file.
     */
    private fun avatarFile(context: Context, email: String): File =
        File(avatarDirectory(context), "${email.toStableFileName()}$IMAGE_FILE_SUFFIX")

    private fun avatarDirectory(context: Context): File =
        File(context.applicationContext.filesDir, AVATAR_DIRECTORY_NAME).apply(::ensureDirectory)

    private fun ensureDirectory(directory: File) {
        // Checked again after mkdirs: another thread may have made it meanwhile.
        if (!directory.isDirectory && !directory.mkdirs() && !directory.isDirectory) {
            throw IOException("Unable to create avatar directory")
        }
    }

    private fun decodeImage(sourceFile: File, maxImageSize: Int): Bitmap =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            decodeImageWithImageDecoder(sourceFile, maxImageSize)
        } else {
            decodeLegacyImage(sourceFile, maxImageSize)
        }

    @RequiresApi(Build.VERSION_CODES.P)
    private fun decodeImageWithImageDecoder(sourceFile: File, maxImageSize: Int): Bitmap {
        val source = ImageDecoder.createSource(sourceFile)
        val decodedBitmap = ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            val width = info.size.width
            val height = info.size.height
            val largestSide = maxOf(width, height)
            if (largestSide > maxImageSize) {
                // For example, 4000x3000 with a limit of 1024 gives a scale of 0.256 and a target
                // of 1024x768.
                val scale = maxImageSize.toFloat() / largestSide.toFloat()
                decoder.setTargetSize(
                    maxOf(1, (width * scale).roundToInt()),
                    maxOf(1, (height * scale).roundToInt()),
                )
            }
        }
        // Because the decoder already targets the limit, this normally returns the same bitmap and
        // acts as a guard.
        return scaleDownBitmap(decodedBitmap, maxImageSize)
    }

    private fun decodeLegacyImage(sourceFile: File, maxImageSize: Int): Bitmap {
        val boundsOptions = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(sourceFile.absolutePath, boundsOptions)
        // The bounds pass reads only the header; non-positive sizes mean the file could not be
        // parsed as an image.
        if (boundsOptions.outWidth <= 0 || boundsOptions.outHeight <= 0) {
            throw IOException("Unable to read avatar image bounds")
        }

        val decodeOptions = BitmapFactory.Options().apply {
            inSampleSize = calculateSampleSize(
                width = boundsOptions.outWidth,
                height = boundsOptions.outHeight,
                maxImageSize = maxImageSize,
            )
        }
        val decodedBitmap = BitmapFactory.decodeFile(sourceFile.absolutePath, decodeOptions)
            ?: throw IOException("Unable to decode avatar image")

        // Orientation is applied before the final scale so that the limit checks the displayed
        // width and height; the unrotated bitmap is recycled only when a new one was made.
        val orientedBitmap = applyExifOrientation(decodedBitmap, sourceFile)
        if (orientedBitmap !== decodedBitmap) {
            decodedBitmap.recycle()
        }

        return scaleDownBitmap(orientedBitmap, maxImageSize)
    }

    // Largest power-of-two subsampling that keeps both sides at or above maxImageSize.
    private fun calculateSampleSize(width: Int, height: Int, maxImageSize: Int): Int {
        var sampleSize = 1
        // Doubling continues while either side would still reach the limit after halving. For
        // example, 4000x3000 with a limit of 1024 stops at 2, since 4000/4 is 1000 and 3000/4 is
        // 750, so decoding yields 2000x1500, which scaleDownBitmap reduces to 1024x768.
        while (width / (sampleSize * 2) >= maxImageSize || height / (sampleSize * 2) >= maxImageSize) {
            sampleSize *= 2
        }
        return sampleSize
    }

    private fun applyExifOrientation(bitmap: Bitmap, sourceFile: File): Bitmap {
        // Unreadable EXIF data is treated as normal orientation rather than failing the decode.
        val orientation = runCatching {
            ExifInterface(sourceFile.absolutePath).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)

        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                // A vertical flip is built as a half turn followed by a horizontal mirror.
                matrix.setRotate(180f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(-90f)
                matrix.postScale(-1f, 1f)
            }
            else -> return bitmap
        }

        // Filtering smooths pixels during the rotation or mirror.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    private fun scaleDownBitmap(bitmap: Bitmap, maxImageSize: Int): Bitmap {
        val largestSide = maxOf(bitmap.width, bitmap.height)
        if (largestSide <= maxImageSize) {
            return bitmap
        }

        val scale = maxImageSize.toFloat() / largestSide.toFloat()
        val targetWidth = maxOf(1, (bitmap.width * scale).roundToInt())
        val targetHeight = maxOf(1, (bitmap.height * scale).roundToInt())
        // The source is recycled only if a distinct bitmap came back, so the returned one is never
        // recycled.
        return Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true).also { scaledBitmap ->
            if (scaledBitmap !== bitmap) {
                bitmap.recycle()
            }
        }
    }

    /**
     * Staging and target files share the avatar directory, so the atomic move is normally possible
     * and readers see either the old or the new image; the plain replace is used only when the
     * file system refuses an atomic move.
     */
    private fun replaceFile(sourceFile: File, targetFile: File) {
        try {
            Files.move(
                sourceFile.toPath(),
                targetFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(
                sourceFile.toPath(),
                targetFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
            )
        }
    }

    // Hex SHA-256 of the normalized address, so file names never contain the address itself.
    private fun String.toStableFileName(): String =
        MessageDigest.getInstance("SHA-256")
            .digest(trim().lowercase().toByteArray())
            .joinToString(separator = "") { byte -> byte.toInt().and(0xFF).toString(16).padStart(2, '0') }

    private fun Long.toAvatarStorageKey(): String = "tenant-email-$this"
}
