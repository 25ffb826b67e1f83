/*
 * Request body for changing an email account's password, sent as JSON keys "email" and
 * "newPassWord".
 */
package com.zalvafen.androidexample.data.business.auth

import com.google.gson.annotations.SerializedName

data class ChangePasswordRequest(
    @SerializedName("email")
    val email: String,

    @SerializedName("newPassWord")
    val newPassword: String
)
