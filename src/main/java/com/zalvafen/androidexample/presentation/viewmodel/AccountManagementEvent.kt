/*
 * One-shot outcomes of account operations, carried in AccountManagementUiState.event.
 */
package com.zalvafen.androidexample.presentation.viewmodel

enum class AccountManagementEvent {
    ACCOUNT_ACTIVATED,
    THIRD_PARTY_ACCOUNT_REMOVED,
    CORPORATE_ACCOUNTS_CHANGED,
    OPERATION_FAILED
}
