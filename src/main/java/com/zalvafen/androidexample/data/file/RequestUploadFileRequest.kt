package com.zalvafen.androidexample.data.file

import com.google.gson.annotations.SerializedName

/** Request body for the upload session creation API. */
data class RequestUploadFileRequest(
    @SerializedName("fileName")
    val fileName: String,
    @SerializedName("chunks")
    val chunks: Int,
    @SerializedName("fileLength")
    val fileLength: Long,
    @SerializedName("tenantId")
    val tenantId: Long?,
    @SerializedName("uploaderUserId")
    val uploaderUserId: Long?,
)
