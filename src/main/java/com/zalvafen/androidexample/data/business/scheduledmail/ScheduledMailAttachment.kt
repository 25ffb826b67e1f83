/*
 * Describes one file attached to a scheduled mail, with Gson keys matching the property names;
 * only contentType may be omitted.
 */
package com.zalvafen.androidexample.data.business.scheduledmail

import com.google.gson.annotations.SerializedName

data class ScheduledMailAttachment(
    @SerializedName("downloadUrl") val downloadUrl: String,
    @SerializedName("fileName") val fileName: String,
    @SerializedName("fileSizeBytes") val fileSizeBytes: Long,
    @SerializedName("contentType") val contentType: String? = null,
)
