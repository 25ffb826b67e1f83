/*
 * Gson request body for a mail recall; reason is null unless a caller supplies it.
 */
package com.zalvafen.androidexample.data.business.mailrecall

import com.google.gson.annotations.SerializedName

data class MailRecallRequest(
    @SerializedName("folder")
    val folder: String,
    @SerializedName("sentFolderUid")
    val sentFolderUid: Int,
    @SerializedName("reason")
    val reason: String? = null
)
