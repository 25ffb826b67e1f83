package com.zalvafen.androidexample.data.business.accountsettings

import com.google.gson.annotations.SerializedName

/**
 * Request DTO for updating an avatar on the backend.
 */
data class UpdateAvatarRequest(
    @SerializedName("tenantEmailId") val tenantEmailId: Long,
    @SerializedName("avatarUrl") val avatarUrl: String,
)
