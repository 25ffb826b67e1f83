/*
 * Holds one mail group record parsed through Gson, each property bound to the JSON key named in
 * its @SerializedName annotation.
 */
package com.zalvafen.androidexample.data.business.directory

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor and keys absent
 * from the JSON keep 0 or null.
 */
data class WMailMailGroup(
    @SerializedName("id")
    val id: Long = 0,
    @SerializedName("groupName")
    val groupName: String? = null,
    @SerializedName("usageScope")
    val usageScope: Int = 0,
    @SerializedName("groupAddress")
    val groupAddress: String? = null,
    @SerializedName("normalizedGroupAddress")
    val normalizedGroupAddress: String? = null,
    @SerializedName("contactSource")
    val contactSource: Int = 0
)
