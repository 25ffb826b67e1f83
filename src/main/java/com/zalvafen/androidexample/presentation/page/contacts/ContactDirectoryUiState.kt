/*
 * Holds the contacts screen's data and answers lookups over it. Contacts are found by id,
 * department nodes by id, and departments or members are listed directly under a tree node.
 * Department lookup walks organizationTree depth-first. The direct-child queries take one tree
 * level, keep nodeType 1 for departments or 2 for members, and join those nodes by id to the flat
 * departments and organizationContacts lists.
 */
package com.zalvafen.androidexample.presentation.page.contacts

import com.zalvafen.androidexample.data.business.directory.WMailOrgUserTreeNode
import java.util.Locale

data class ContactDirectoryUiState(
    val organizationName: String = "",
    val personalContacts: List<ContactUiModel> = emptyList(),
    val organizationContacts: List<ContactUiModel> = emptyList(),
    val departments: List<ContactDepartmentUiModel> = emptyList(),
    val organizationRoot: WMailOrgUserTreeNode? = null,
    val organizationTree: List<WMailOrgUserTreeNode> = emptyList()
) {
    // Personal contacts win over organization contacts with the same e-mail (case-insensitive).
    val allContacts: List<ContactUiModel>
        get() = (personalContacts + organizationContacts)
            .distinctBy { it.emailKey.lowercase(Locale.ROOT) }

    /**
     * Searches the deduplicated list, so an organization contact dropped for sharing a personal
     * e-mail can't be found by its own id.
     */
    fun findContact(contactId: String): ContactUiModel? {
        return allContacts.firstOrNull { it.id == contactId }
    }

    fun findDepartment(departmentId: String): WMailOrgUserTreeNode? {
        // Blank ids return null without walking the tree.
        if (departmentId.isBlank()) return null
        return findDepartmentNode(departmentId, organizationTree)
    }

    fun directDepartments(organizationNode: WMailOrgUserTreeNode?): List<ContactDepartmentUiModel> {
        // Nodes with no matching department model are dropped, and results keep tree order.
        val byId = departments.associateBy { it.id }
        return directOrganizationNodes(organizationNode)
            .filter { it.nodeType == 1 }
            .mapNotNull { byId[it.departmentId()] }
    }

    fun directOrganizationContacts(organizationNode: WMailOrgUserTreeNode?): List<ContactUiModel> {
        // If two organization contacts share an id, associateBy keeps the last one.
        val byId = organizationContacts.associateBy { it.id }
        return directOrganizationNodes(organizationNode)
            .filter { it.nodeType == 2 }
            .mapNotNull { byId[it.memberId()] }
    }

    private fun findDepartmentNode(
        departmentId: String,
        nodes: List<WMailOrgUserTreeNode>
    ): WMailOrgUserTreeNode? {
        // A node is checked before its children, so the first match in pre-order wins.
        nodes.forEach { node ->
            if (node.nodeType == 1 &&
                node.departmentId() == departmentId
            ) {
                return node
            }
            // Null children count as empty, which ends the recursion at leaves.
            findDepartmentNode(departmentId, node.children.orEmpty())?.let { return it }
        }
        return null
    }

    // Children of the given node, else of the root, else the top-level tree.
    private fun directOrganizationNodes(organizationNode: WMailOrgUserTreeNode?): List<WMailOrgUserTreeNode> {
        // A given node with null children falls back to the root's children, not to an empty list.
        return organizationNode?.children ?: organizationRoot?.children ?: organizationTree
    }
}
