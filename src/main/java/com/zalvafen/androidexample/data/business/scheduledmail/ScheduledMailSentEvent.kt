/*
 * Holds one mail event record keyed by draft uid and task number, mapped by Gson from keys equal
 * to the property names.
 */
package com.zalvafen.androidexample.data.business.scheduledmail

import com.google.gson.annotations.SerializedName

/**
 * userId is an Int here, while NewMailReceivedEvent uses Long.
 */
data class ScheduledMailSentEvent(
    @SerializedName("draftUid") val draftUid: Int = 0,
    @SerializedName("event") val event: String? = null,
    @SerializedName("folder") val folder: String? = null,
    @SerializedName("taskNo") val taskNo: String? = null,
    @SerializedName("userId") val userId: Int? = null,
)
