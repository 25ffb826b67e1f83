/*
 * A smaller alias record than WMailMailboxAlias, carrying only the id, raw and normalized address,
 * and an integer contact source code.
 */
package com.zalvafen.androidexample.data.business.directory

import com.google.gson.annotations.SerializedName

data class WMailMailboxAliasItem(
    @SerializedName("id")
    val id: Long = 0,
    @SerializedName("aliasAddress")
    val aliasAddress: String? = null,
    @SerializedName("normalizedAliasAddress")
    val normalizedAliasAddress: String? = null,
    @SerializedName("contactSource")
    val contactSource: Int = 0
)
