package com.zalvafen.androidexample.data.business.directory

import com.google.gson.annotations.SerializedName

/**
 * 自定义联系人。
 */
data class WMailCustomContact(
    @SerializedName("id")
    val id: Long = 0,
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("email")
    val email: String? = null,
    @SerializedName("firstLetter")
    val firstLetter: String? = null,
    @SerializedName("contactSource")
    val contactSource: Int = 0
)
