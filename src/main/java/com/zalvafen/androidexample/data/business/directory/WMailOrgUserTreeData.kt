/*
 * Gathers the directory payload into five Gson-mapped lists: starred contacts, org tree nodes,
 * mail groups, custom contacts and mailbox aliases.
 */
package com.zalvafen.androidexample.data.business.directory

import com.google.gson.annotations.SerializedName

/**
 * Lists default to empty when their key is absent, but an explicit JSON null still sets the field
 * to null.
 */
data class WMailOrgUserTreeData(
    @SerializedName("starredContacts")
    val starredContacts: List<WMailStarredContact> = emptyList(),
    @SerializedName("orgTree")
    val orgTree: List<WMailOrgUserTreeNode> = emptyList(),
    @SerializedName("mailGroups")
    val mailGroups: List<WMailMailGroup> = emptyList(),
    @SerializedName("customContacts")
    val customContacts: List<WMailCustomContact> = emptyList(),
    @SerializedName("mailboxAliases")
    val mailboxAliases: List<WMailMailboxAlias> = emptyList()
)
