package com.zalvafen.androidexample.data.business.directory

import com.google.gson.annotations.SerializedName

/**
 * 联系人修改请求。
 */
data class WMailUpdateContactRequest(
    @SerializedName("id")
    val id: Long,
    @SerializedName("name")
    val name: String,
    @SerializedName("email")
    val email: String,
    @SerializedName("remark")
    val remark: String? = null
)
