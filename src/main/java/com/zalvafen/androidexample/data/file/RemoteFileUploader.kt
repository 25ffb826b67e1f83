/*
 * Uploads byte arrays to the file service, choosing a single multipart POST for data up to 10 MiB
 * and a resumable chunked flow above that: request a fileId, upload the 5 MiB chunks the server
 * lacks, merge, then re-query the chunk list, for up to three rounds. Every ApiResult is unwrapped
 * through getOrThrow, so service failures surface as IOException. Tenant and uploader ids fall
 * back to the current session when the caller passes null or a non-positive value. If the chunked
 * flow fails, the server-side file is deleted before the error is rethrown.
 */
package com.zalvafen.androidexample.data.file

import android.util.Log
import com.zalvafen.androidexample.data.business.BusinessComponent
import com.zalvafen.androidexample.data.network.ApiResult
import com.zalvafen.androidexample.data.network.NetworkExecutor
import java.io.IOException
import java.security.MessageDigest
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Turns a Failure into an IOException carrying its message and cause, so callers handle one
 * exception type.
 */
private fun <T> getOrThrow(result: ApiResult<T>): T =
    when (result) {
        is ApiResult.Success -> result.data
        is ApiResult.Failure -> throw IOException(result.message, result.cause)
    }

class RemoteFileUploader(
    private val service: WMailFileApiService = FileComponent.requireService()
) {
    suspend fun upload(
        fileName: String,
        mimeType: String,
        data: ByteArray,
        tenantId: Long? = null,
        uploaderUserId: Long? = null
    ): UploadedFile {
        if (fileName.isBlank()) throw IllegalArgumentException("File name is empty")
        val session = BusinessComponent.sessionStore.currentSession()
        // Example: tenantId 0 with a session tenant of 42 resolves to 42; if neither is positive
        // the result is null and the part or query value is left out.
        val resolvedTenantId = tenantId?.takeIf { it > 0L } ?: session?.tenantId?.takeIf { it > 0 }?.toLong()
        val resolvedUploaderUserId = uploaderUserId?.takeIf { it > 0L } ?: session?.userId?.takeIf { it > 0L }
        // Example: exactly 10485760 bytes uses one request, while 10485761 bytes goes chunked with
        // chunkCount 3.
        return if (data.size <= SMALL_FILE_LIMIT_BYTES) {
            uploadSmallFile(fileName, mimeType, data, resolvedTenantId, resolvedUploaderUserId)
        } else {
            // A blank id is rejected before any chunk is sent, so nothing needs deleting in that
            // case.
            val fileId = getOrThrow(
                NetworkExecutor.executeNonNull {
                    service.requestUploadFile(
                        RequestUploadFileRequest(
                            fileName = fileName,
                            chunks = chunkCount(data.size),
                            fileLength = data.size.toLong(),
                            tenantId = resolvedTenantId,
                            uploaderUserId = resolvedUploaderUserId
                        )
                    )
                }
            ).ifBlank {
                throw IOException("File upload request returned empty file id")
            }
            // A failed chunked upload removes the partially uploaded file before rethrowing.
            try {
                uploadLargeFile(fileId, fileName, mimeType, data, resolvedTenantId, resolvedUploaderUserId)
            } catch (throwable: Throwable) {
                // Cleanup runs for any throwable, including cancellation, and the original error
                // is rethrown unchanged.
                deleteQuietly(fileId)
                throw throwable
            }
        }
    }

    /**
     * Both thrown exceptions and a Failure result are discarded, so cleanup never replaces the
     * caller's error.
     */
    suspend fun deleteQuietly(fileUrl: String) {
        runCatching {
            NetworkExecutor.executeUnit { service.deleteFile(fileUrl) }
        }
    }

    suspend fun uploadAvatar(
        fileName: String,
        mimeType: String,
        data: ByteArray,
        tenantId: Long? = null,
        uploaderUserId: Long? = null
    ): UploadedFile {
        if (fileName.isBlank()) throw IllegalArgumentException("File name is empty")
        val session = BusinessComponent.sessionStore.currentSession()
        val resolvedTenantId = tenantId?.takeIf { it > 0L } ?: session?.tenantId?.takeIf { it > 0 }?.toLong()
        val resolvedUploaderUserId = uploaderUserId?.takeIf { it > 0L } ?: session?.userId?.takeIf { it > 0L }
        val avatarUrl = getOrThrow(
            NetworkExecutor.executeNonNull {
                service.uploadAvatar(
                    file = filePart(fileName, mimeType, data),
                    tenantId = resolvedTenantId?.toString()?.toRequestBody(TEXT_MEDIA_TYPE),
                    uploaderUserId = resolvedUploaderUserId?.toString()?.toRequestBody(TEXT_MEDIA_TYPE)
                )
            }
        )
        // The avatar endpoint returns only a URL string, so the file type is fixed at 1 and the
        // caller's name is kept.
        return UploadedFile(
            fileName = fileName,
            mimeType = mimeType,
            size = data.size.toLong(),
            url = avatarUrl,
            fileType = 1
        )
    }

    private suspend fun uploadSmallFile(
        fileName: String,
        mimeType: String,
        data: ByteArray,
        tenantId: Long?,
        uploaderUserId: Long?
    ): UploadedFile {
        // Logs only metadata, never file bytes.
        Log.d(
            FILE_API_LOG_TAG,
            "POST /api/file params: UploadResourceType=1, " +
                "File[name=$fileName, contentType=$mimeType, contentLength=${data.size}], " +
                "TenantId=$tenantId, UploaderUserId=$uploaderUserId"
        )
        val response = getOrThrow(
            NetworkExecutor.executeNonNull {
                service.uploadFile(
                    uploadResourceType = "1".toRequestBody(TEXT_MEDIA_TYPE),
                    file = filePart(fileName, mimeType, data),
                    tenantId = tenantId?.toString()?.toRequestBody(TEXT_MEDIA_TYPE),
                    uploaderUserId = uploaderUserId?.toString()?.toRequestBody(TEXT_MEDIA_TYPE)
                )
            }
        )
        return response.toUploadedFile(fileName, mimeType, data.size.toLong())
    }

    private suspend fun uploadLargeFile(
        fileId: String,
        fileName: String,
        mimeType: String,
        data: ByteArray,
        tenantId: Long?,
        uploaderUserId: Long?
    ): UploadedFile {
        // The whole-file MD5 is computed once and sent with every merge; each chunk also carries
        // its own MD5.
        val md5 = md5(data)
        val totalChunks = chunkCount(data.size)
        // The merge result stays wrapped so a failed merge does not abort the round; it is
        // returned only after the chunk check passes and it is a Success.
        var finalResponse: ApiResult<UploadFileResponse>? = null

        // Each round uploads only the chunks the server is missing, merges, then verifies completeness.
        repeat(MAX_RESUME_ROUNDS) {
            // A set gives fast membership checks for the skip test below.
            val uploadedChunks = getOrThrow(
                NetworkExecutor.executeNonNull {
                    service.queryUploadedChunks(fileId, tenantId, uploaderUserId)
                }
            ).toSet()

            for (chunkIndex in 0 until totalChunks) {
                if (chunkIndex in uploadedChunks) continue
                // Example with 12 MiB: chunk 0 covers 0..5 MiB, chunk 1 covers 5..10 MiB, chunk 2
                // covers the last 2 MiB.
                val start = chunkIndex * CHUNK_SIZE_BYTES
                val end = minOf(start + CHUNK_SIZE_BYTES, data.size)
                val chunk = data.copyOfRange(start, end)
                getOrThrow(
                    NetworkExecutor.executeUnit {
                        service.uploadChunk(
                            fileId = fileId.toRequestBody(TEXT_MEDIA_TYPE),
                            chunkId = chunkIndex.toString().toRequestBody(TEXT_MEDIA_TYPE),
                            md5 = md5(chunk).toRequestBody(TEXT_MEDIA_TYPE),
                            file = filePart(fileName, mimeType, chunk),
                            tenantId = tenantId?.toString()?.toRequestBody(TEXT_MEDIA_TYPE),
                            uploaderUserId = uploaderUserId?.toString()?.toRequestBody(TEXT_MEDIA_TYPE)
                        )
                    }
                )
            }

            // Overwritten each round, so only the latest merge result counts.
            finalResponse = NetworkExecutor.executeNonNull {
                service.mergeFile(
                    MergeFileRequest(
                        fileId = fileId,
                        fileName = fileName,
                        md5 = md5,
                        uploadResourceType = 1,
                        tenantId = tenantId,
                        uploaderUserId = uploaderUserId
                    )
                )
            }

            val afterChunks = getOrThrow(
                NetworkExecutor.executeNonNull {
                    service.queryUploadedChunks(fileId, tenantId, uploaderUserId)
                }
            ).toSet()
            // The size test is a quick filter; the all() test confirms every index from 0 to
            // totalChunks-1 is present, since extra ids could inflate the size.
            if (afterChunks.size >= totalChunks && (0 until totalChunks).all { it in afterChunks }) {
                val response = finalResponse
                if (response is ApiResult.Success) {
                    return response.data.toUploadedFile(fileName, mimeType, data.size.toLong())
                }
            }
        }

        // Reached when three rounds end without a complete chunk list paired with a successful
        // merge.
        throw IOException("File chunk upload did not complete")
    }

    private fun filePart(fileName: String, mimeType: String, data: ByteArray): MultipartBody.Part {
        // An unparseable MIME type falls back to application/octet-stream rather than failing.
        val body = data.toRequestBody(mimeType.toMediaTypeOrNull() ?: OCTET_STREAM_MEDIA_TYPE)
        return MultipartBody.Part.createFormData("File", fileName, body)
    }

    private fun UploadFileResponse.toUploadedFile(
        fallbackName: String,
        mimeType: String,
        size: Long
    ): UploadedFile {
        // A blank URL is an error, but a blank name falls back to the caller's file name.
        val urlValue = fileUrl?.takeIf { it.isNotBlank() }
            ?: throw IOException("File upload returned empty file url")
        return UploadedFile(
            fileName = name?.takeIf { it.isNotBlank() } ?: fallbackName,
            mimeType = mimeType,
            size = size,
            url = urlValue,
            fileType = fileType
        )
    }

    /**
     * Ceiling division: 12 MiB gives 3 chunks, exactly 10 MiB gives 2.
     */
    private fun chunkCount(size: Int): Int = (size + CHUNK_SIZE_BYTES - 1) / CHUNK_SIZE_BYTES

    private fun md5(data: ByteArray): String {
        val digest = MessageDigest.getInstance("MD5").digest(data)
        // Produces 32 lowercase hex characters, two per digest byte.
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    data class UploadedFile(
        val fileName: String,
        val mimeType: String,
        val size: Long,
        val url: String,
        val fileType: Int?
    )

    private companion object {
        /**
         * The small-file limit is two chunks, so any chunked upload has at least three chunks.
         */
        const val SMALL_FILE_LIMIT_BYTES = 10 * 1024 * 1024
        const val CHUNK_SIZE_BYTES = 5 * 1024 * 1024
        const val MAX_RESUME_ROUNDS = 3
        const val FILE_API_LOG_TAG = "WMailFileApi"
        val TEXT_MEDIA_TYPE = "text/plain".toMediaTypeOrNull()
        val OCTET_STREAM_MEDIA_TYPE = "application/octet-stream".toMediaTypeOrNull()
    }
}
