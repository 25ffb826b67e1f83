/*
 * Request body for switching accounts; its JSON keys and types match SwitchTenantEmailRequest
 * exactly.
 */
package com.zalvafen.androidexample.data.business.auth

import com.google.gson.annotations.SerializedName

data class SwitchToAccountRequest(
    @SerializedName("tenantId")
    val tenantId: Int,

    @SerializedName("tenantEmailId")
    val tenantEmailId: Long
)
