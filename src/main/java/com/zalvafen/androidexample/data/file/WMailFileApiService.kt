package com.zalvafen.androidexample.data.file

import com.zalvafen.androidexample.data.network.ApiResponse
import kotlin.Unit
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/** Retrofit definition for the company file APIs. */
interface WMailFileApiService {

    /** Uploads a file in a single request. */
    @Multipart
    @POST("api/file")
    suspend fun uploadFile(
        @Part("UploadResourceType") uploadResourceType: RequestBody,
        @Part file: MultipartBody.Part,
        @Part("TenantId") tenantId: RequestBody?,
        @Part("UploaderUserId") uploaderUserId: RequestBody?,
    ): ApiResponse<UploadFileResponse>

    /** Uploads one chunk of one large file. */
    @Multipart
    @POST("api/file/chunkuploadfile")
    suspend fun uploadChunk(
        @Part("FileId") fileId: RequestBody,
        @Part("ChunkId") chunkId: RequestBody,
        @Part("Md5") md5: RequestBody,
        @Part file: MultipartBody.Part,
        @Part("TenantId") tenantId: RequestBody?,
        @Part("UploaderUserId") uploaderUserId: RequestBody?,
    ): ApiResponse<Unit>

    /** Uploads one avatar image. */
    @Multipart
    @POST("api/file/avatar")
    suspend fun uploadAvatar(
        @Part file: MultipartBody.Part,
        @Part("TenantId") tenantId: RequestBody?,
        @Part("UploaderUserId") uploaderUserId: RequestBody?,
    ): ApiResponse<String>

    /** Requests a large-file upload session. */
    @POST("api/file/requestuploadfile")
    suspend fun requestUploadFile(@Body request: RequestUploadFileRequest): ApiResponse<String>

    /** Queries the chunk IDs already uploaded for the current file ID. */
    @GET("api/file/resumefile/{fileId}")
    suspend fun queryUploadedChunks(
        @Path("fileId") fileId: String,
        @Query("tenantId") tenantId: Long?,
        @Query("uploaderUserId") uploaderUserId: Long?,
    ): ApiResponse<List<Int>>

    /** Merges uploaded chunks into the final remote file record. */
    @POST("api/file/filemerge")
    suspend fun mergeFile(@Body request: MergeFileRequest): ApiResponse<UploadFileResponse>

    /** Deletes a remote file by fileId. */
    @DELETE("api/file/file")
    suspend fun deleteFile(@Query("fileId") fileId: String): ApiResponse<Boolean>

    /** Downloads one stored file by fileId. */
    @GET("api/file/download/file")
    suspend fun downloadFile(@Query("fileId") fileId: String): ResponseBody
}
