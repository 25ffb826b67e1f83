/*
 * Request body for logging in with email and password, serialized by Gson.
 */
package com.zalvafen.androidexample.data.business.auth

import com.google.gson.annotations.SerializedName

/**
 * currentUserId is optional and null unless supplied; the password goes out under the key
 * "passWord".
 */
data class EmailPasswordLoginRequest(
    @SerializedName("email")
    val email: String,

    @SerializedName("passWord")
    val password: String,

    @SerializedName("currentUserId")
    val currentUserId: Long? = null
)
