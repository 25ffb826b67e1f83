/*
 * Gson model of the credential endpoint's body; every field is nullable, so missing JSON keys
 * become null.
 */
package com.zalvafen.androidexample.data.business.mailgate

import com.google.gson.annotations.SerializedName

data class WMailProtocolCredential(
    @SerializedName("id") val id: String? = null,
    @SerializedName("username") val username: String? = null,
    @SerializedName("passwordCiphertext") val passwordCiphertext: String? = null
)
