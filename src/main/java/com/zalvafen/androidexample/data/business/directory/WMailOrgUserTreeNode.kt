package com.zalvafen.androidexample.data.business.directory

import com.google.gson.annotations.SerializedName

/**
 * 组织架构树节点：nodeType 1 为组织或部门，2 为成员。
 */
data class WMailOrgUserTreeNode(
    @SerializedName("nodeType")
    val nodeType: Int = 0,
    @SerializedName("nodeKey")
    val nodeKey: String? = null,
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("email")
    val email: String? = null,
    @SerializedName("orgId")
    val orgId: Long? = null,
    @SerializedName("parentOrgId")
    val parentOrgId: Long? = null,
    @SerializedName("userId")
    val userId: Long? = null,
    @SerializedName("tenantEmailId")
    val tenantEmailId: Long? = null,
    @SerializedName("children")
    val children: List<WMailOrgUserTreeNode>? = null
)
