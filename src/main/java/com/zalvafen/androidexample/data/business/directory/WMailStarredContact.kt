package com.zalvafen.androidexample.data.business.directory

import com.google.gson.annotations.SerializedName

/**
 * 星标联系人。
 */
data class WMailStarredContact(
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("email")
    val email: String? = null
)
