/*
 * Turns an organization user tree and a list of custom contacts into the contact directory UI
 * state. Each root node is walked depth-first. Member nodes with a name and email become
 * organization contacts, and organization-type nodes become departments with slash-joined paths,
 * except the single top-level organization node. Custom contacts need both a name and an email.
 * Contact lists are deduplicated by email ignoring case, and departments by id. Avatar colors
 * cycle by insertion order.
 */
package com.zalvafen.androidexample.presentation.page.contacts

import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.data.business.directory.WMailCustomContact
import com.zalvafen.androidexample.data.business.directory.WMailOrgUserTreeData
import com.zalvafen.androidexample.data.business.directory.WMailOrgUserTreeNode

internal fun WMailOrgUserTreeData.toContactDirectoryUiState(): ContactDirectoryUiState {
    val organizationContacts = mutableListOf<ContactUiModel>()
    val customContacts = mutableListOf<ContactUiModel>()
    val departments = mutableListOf<ContactDepartmentUiModel>()
    // If no root, or more than one root, has the organization type, this is null. In that case no
    // root is skipped and organizationName is empty.
    val organizationNode = orgTree
        .orEmpty()
        .singleOrNull { node -> node.nodeType == NODE_TYPE_ORGANIZATION }

    orgTree.orEmpty().forEach { node ->
        node.appendToDirectory(
            organizationContacts = organizationContacts,
            departments = departments,
            parentDepartmentPath = "",
            skipRootDepartment = node === organizationNode
        )
    }

    // Colors are indexed by the number of contacts accepted so far, so a sixth contact reuses the
    // first color.
    this.customContacts.orEmpty().forEach { contact: WMailCustomContact ->
        val name = contact.name.orEmpty().trim()
        val email = contact.email.orEmpty().trim()
        if (name.isNotBlank() && email.isNotBlank()) {
            customContacts.add(
                ContactUiModel(
                    id = "custom-${contact.id}",
                    nameKey = name,
                    emailKey = email,
                    avatarColorRes = avatarColors[customContacts.size % avatarColors.size],
                    customContactId = contact.id.takeIf { id -> id > 0L }
                )
            )
        }
    }

    return ContactDirectoryUiState(
        organizationName = organizationNode?.name.orEmpty().trim(),
        personalContacts = customContacts.distinctBy { it.emailKey.lowercase() },
        organizationContacts = organizationContacts.distinctBy { it.emailKey.lowercase() },
        departments = departments.distinctBy { it.id },
        organizationRoot = organizationNode,
        organizationTree = orgTree
    )
}

private fun WMailOrgUserTreeNode.appendToDirectory(
    organizationContacts: MutableList<ContactUiModel>,
    departments: MutableList<ContactDepartmentUiModel>,
    parentDepartmentPath: String,
    skipRootDepartment: Boolean,
) {
    val groupName = name.orEmpty().trim()
    // Blank names are left out, so no double slashes appear. For example, parent "Acme/Sales" and
    // name "East" give "Acme/Sales/East". A skipped root still contributes its name to its
    // children's paths.
    val currentDepartmentPath = listOf(parentDepartmentPath, groupName)
        .filter { it.isNotBlank() }
        .joinToString("/")
    // skipRootDepartment is true only in the top-level call for the detected organization node.
    if (nodeType == NODE_TYPE_ORGANIZATION && !skipRootDepartment && groupName.isNotBlank()) {
        departments.add(
            ContactDepartmentUiModel(
                id = departmentId(),
                nameKey = groupName,
                path = currentDepartmentPath
            )
        )
    }

    // A member needs both a non-blank name and a non-blank email, otherwise it is silently
    // dropped.
    if (nodeType == NODE_TYPE_MEMBER && groupName.isNotBlank()) {
        val email = email.orEmpty().trim()
        if (email.isNotBlank()) {
            organizationContacts.add(
                ContactUiModel(
                    id = memberId(),
                    nameKey = groupName,
                    emailKey = email,
                    avatarColorRes = avatarColors[organizationContacts.size % avatarColors.size]
                )
            )
        }
    }

    // Children always pass false, so only the detected root is ever skipped as a department.
    // Recursion depth equals tree depth.
    children.orEmpty().forEach { child ->
        child.appendToDirectory(
            organizationContacts = organizationContacts,
            departments = departments,
            parentDepartmentPath = currentDepartmentPath,
            skipRootDepartment = false
        )
    }
}

internal fun WMailOrgUserTreeNode.departmentId(): String {
    // Without a nodeKey, orgId 5, parentOrgId 1 and name "Sales" give "organization-5-1-Sales". A
    // null value appears as "null" in the template.
    return nodeKey?.trim()?.takeIf { it.isNotBlank() }
        ?: "organization-$orgId-$parentOrgId-${name.orEmpty().trim()}"
}

internal fun WMailOrgUserTreeNode.memberId(): String {
    // Falls back to a composed id when nodeKey is null or blank.
    return nodeKey?.trim()?.takeIf { it.isNotBlank() } ?: "user-$userId-$tenantEmailId"
}

/**
 * Colors are used in this order, cycling with index modulo 5.
 */
private val avatarColors = intArrayOf(
    R.color.c_afd230,
    R.color.c_f6603b,
    R.color.c_8b5cf6,
    R.color.c_3b82f6,
    R.color.c_ff9900
)

/**
 * Codes compared against each node's nodeType.
 */
private const val NODE_TYPE_ORGANIZATION = 1
private const val NODE_TYPE_MEMBER = 2
