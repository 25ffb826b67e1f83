/*
 * Request body for switching tenant email, identified by tenant id and tenant-email id.
 */
package com.zalvafen.androidexample.data.business.auth

import com.google.gson.annotations.SerializedName

data class SwitchTenantEmailRequest(
    @SerializedName("tenantId")
    val tenantId: Int,

    @SerializedName("tenantEmailId")
    val tenantEmailId: Long
)
