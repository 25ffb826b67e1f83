/*
 * Request body that enters a tenant using a pre-auth ticket plus the tenant and tenant-email ids.
 */
package com.zalvafen.androidexample.data.business.auth

import com.google.gson.annotations.SerializedName

data class EnterTenantRequest(
    @SerializedName("preAuthTicket")
    val preAuthTicket: String,

    @SerializedName("tenantId")
    val tenantId: Int,

    @SerializedName("tenantEmailId")
    val tenantEmailId: Long
)
