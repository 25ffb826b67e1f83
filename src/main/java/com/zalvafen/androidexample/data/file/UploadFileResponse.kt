package com.zalvafen.androidexample.data.file

import com.google.gson.annotations.SerializedName

/** Remote upload result returned by merge-file or direct upload APIs. */
data class UploadFileResponse(
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("fileUrl")
    val fileUrl: String? = null,
    @SerializedName("fileType")
    val fileType: Int? = null,
)
