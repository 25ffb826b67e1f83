package com.zalvafen.androidexample.data.business.directory

import com.google.gson.annotations.SerializedName

/**
 * 联系人详情。
 */
data class WMailContactDetail(
    @SerializedName("id")
    val id: Long = 0L,
    @SerializedName("userId")
    val userId: Long = 0L,
    @SerializedName("tenantId")
    val tenantId: Int = 0,
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("namePinyinInitials")
    val namePinyinInitials: String? = null,
    @SerializedName("email")
    val email: String? = null,
    @SerializedName("remark")
    val remark: String? = null,
    @SerializedName("status")
    val status: Int = 0,
    @SerializedName("creationDate")
    val creationDate: String? = null,
    @SerializedName("createdBy")
    val createdBy: String? = null,
    @SerializedName("updatedDate")
    val updatedDate: String? = null,
    @SerializedName("updatedBy")
    val updatedBy: String? = null
)
