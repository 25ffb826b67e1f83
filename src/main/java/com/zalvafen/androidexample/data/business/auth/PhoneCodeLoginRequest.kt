/*
 * Request body for phone login, carrying an area code, a phone number and a verification code.
 */
package com.zalvafen.androidexample.data.business.auth

import com.google.gson.annotations.SerializedName

data class PhoneCodeLoginRequest(
    @SerializedName("areaCode")
    val areaCode: String,

    @SerializedName("phoneNo")
    val phoneNo: String,

    @SerializedName("code")
    val code: String
)
