/*
 * Request body asking for an SMS code to be sent to an area code and phone number.
 */
package com.zalvafen.androidexample.data.business.auth

import com.google.gson.annotations.SerializedName

data class SendSmsCodeRequest(
    @SerializedName("areaCode")
    val areaCode: String,

    @SerializedName("phoneNo")
    val phoneNo: String,

    // 业务类型，默认传 1
    @SerializedName("type")
    val type: Int = 1
)
