package com.zalvafen.androidexample.data.business.auth

import com.google.gson.annotations.SerializedName

/**
 * Body of the token refresh, sent without a bearer header.
 */
data class RefreshTokenRequest(
    @SerializedName("accessToken")
    val accessToken: String,

    @SerializedName("refreshToken")
    val refreshToken: String
)
