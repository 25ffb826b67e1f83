/*
 * Immutable account-management screen state: managed and corporate account lists, a pending event,
 * and separate flags for removal, corporate loading, corporate operations and corporate load
 * failure.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import com.zalvafen.androidexample.data.business.auth.WMailAccountListItem

data class AccountManagementUiState(
    val accounts: List<ManagedMailAccount> = emptyList(),
    val corporateAccounts: List<WMailAccountListItem> = emptyList(),
    val event: AccountManagementEvent? = null,
    val isRemovalInProgress: Boolean = false,
    val isCorporateLoading: Boolean = false,
    val isCorporateOperationInProgress: Boolean = false,
    val isCorporateLoadFailed: Boolean = false
)
