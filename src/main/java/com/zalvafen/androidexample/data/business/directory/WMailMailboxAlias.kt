/*
 * Holds one mailbox alias record read through Gson: owning user and tenant ids, raw and normalized
 * alias address, display name, name initials and picture.
 */
package com.zalvafen.androidexample.data.business.directory

import com.google.gson.annotations.SerializedName

/**
 * All string fields default to null, so callers must handle a missing address, name or picture.
 */
data class WMailMailboxAlias(
    @SerializedName("id")
    val id: Long = 0,
    @SerializedName("userId")
    val userId: Long = 0,
    @SerializedName("tenantId")
    val tenantId: Int = 0,
    @SerializedName("aliasAddress")
    val aliasAddress: String? = null,
    @SerializedName("normalizedAliasAddress")
    val normalizedAliasAddress: String? = null,
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("namePinyinInitials")
    val namePinyinInitials: String? = null,
    @SerializedName("picture")
    val picture: String? = null
)
