package com.zalvafen.androidexample.data.business.directory

import com.google.gson.annotations.SerializedName

/**
 * 联系人新增请求。
 */
data class WMailAddContactRequest(
    @SerializedName("name")
    val name: String,
    @SerializedName("email")
    val email: String,
    @SerializedName("remark")
    val remark: String? = null
)
