/*
 * Carries one entry of the remote country list: its raw country code and sort order.
 */
package com.zalvafen.androidexample.data.business.reference

import com.google.gson.annotations.SerializedName

data class WMailRemoteCountry(
    @SerializedName("countryCode")
    val countryCode: String? = null,
    @SerializedName("sortNo")
    val sortNo: Int = 0
)
