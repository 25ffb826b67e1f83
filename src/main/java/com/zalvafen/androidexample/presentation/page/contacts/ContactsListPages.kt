/*
 * Two Compose screens for the contacts directory, both drawn by the shared ContactsDirectoryList
 * and differing only in what they feed it. The home page lists personal contacts plus an entry
 * that opens the organization. The organization page lists one tree node's direct contacts and
 * sub-departments under a top bar with a back action. Each page keeps its own scroll state and
 * passes all navigation up through its callbacks.
 */
package com.zalvafen.androidexample.presentation.page.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.data.business.directory.WMailOrgUserTreeNode

@Composable
fun ContactsHomePage(
    directory: ContactDirectoryUiState,
    onOrganizationClick: () -> Unit,
    onSearch: () -> Unit,
    onAdd: () -> Unit,
    onContactClick: (ContactUiModel) -> Unit
) {
    // Remembered so recomposition, such as a change to directory, does not reset the scroll
    // position.
    val listState = rememberLazyListState()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.c_edf1f7)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ContactsMainTopBar(
            onSearch = onSearch,
            onAdd = onAdd
        )

        // The home page shows no departments, so it passes an empty list and a no-op department
        // click, and syncedCount is just the personal contact count.
        ContactsDirectoryList(
            contacts = directory.personalContacts,
            departments = emptyList(),
            syncedCount = directory.personalContacts.size,
            listState = listState,
            showOrganizationEntry = true,
            organizationName = directory.organizationName,
            onOrganizationClick = onOrganizationClick,
            onDepartmentClick = {},
            onContactClick = onContactClick
        )
    }
}

@Composable
fun ContactsOrganizationPage(
    directory: ContactDirectoryUiState,
    organizationNode: WMailOrgUserTreeNode?,
    onBack: () -> Unit,
    onSearch: () -> Unit,
    onAdd: () -> Unit,
    onDepartmentClick: (ContactDepartmentUiModel) -> Unit,
    onContactClick: (ContactUiModel) -> Unit
) {
    val listState = rememberLazyListState()
    val directContacts = directory.directOrganizationContacts(organizationNode)
    val directDepartments = directory.directDepartments(organizationNode)
    // A node name of "  Sales " gives "Sales"; a null node, null name or blank name falls back to
    // the organization's name.
    val title = organizationNode?.name?.trim().orEmpty().ifBlank { directory.organizationName }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.c_edf1f7)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ContactsOrganizationTopBar(
            title = title,
            onBack = onBack,
            onSearch = onSearch,
            onAdd = onAdd
        )

        // The organization entry is hidden and its click is a no-op because this page is already
        // inside the organization; syncedCount counts only this node's direct contacts.
        ContactsDirectoryList(
            contacts = directContacts,
            departments = directDepartments,
            syncedCount = directContacts.size,
            listState = listState,
            showOrganizationEntry = false,
            organizationName = directory.organizationName,
            onOrganizationClick = {},
            onDepartmentClick = onDepartmentClick,
            onContactClick = onContactClick
        )
    }
}
