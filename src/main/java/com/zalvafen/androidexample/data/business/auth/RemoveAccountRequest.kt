/*
 * Request body naming, by tenant id and tenant-email id, the account to remove.
 */
package com.zalvafen.androidexample.data.business.auth

import com.google.gson.annotations.SerializedName

data class RemoveAccountRequest(
    @SerializedName("tenantId")
    val tenantId: Int,

    @SerializedName("tenantEmailId")
    val tenantEmailId: Long
)
