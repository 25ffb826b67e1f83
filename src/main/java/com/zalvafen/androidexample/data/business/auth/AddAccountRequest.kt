package com.zalvafen.androidexample.data.business.auth

import com.google.gson.annotations.SerializedName

/**
 * The JSON keys are those of EmailPasswordLoginRequest, whose password key is "passWord".
 */
data class AddAccountRequest(
    @SerializedName("email")
    val email: String,

    @SerializedName("passWord")
    val password: String
)
