package com.zalvafen.androidexample.data.file

import com.google.gson.annotations.SerializedName

/** Request body for the merge-file API. */
data class MergeFileRequest(
    @SerializedName("fileId")
    val fileId: String,
    @SerializedName("fileName")
    val fileName: String,
    @SerializedName("mD5")
    val md5: String,
    @SerializedName("uploadResourceType")
    val uploadResourceType: Int = 1,
    @SerializedName("tenantId")
    val tenantId: Long?,
    @SerializedName("uploaderUserId")
    val uploaderUserId: Long?,
    @SerializedName("isLargeFile")
    val isLargeFile: Boolean = true,
)
