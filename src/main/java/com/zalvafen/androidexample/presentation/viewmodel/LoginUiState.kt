/*
 * Immutable snapshot of the login screen that is copied on each change. It holds the current mode,
 * the in-flight flags, the SMS countdown deadline in epoch milliseconds, the tenant or account
 * choices, an error key and a one-shot success flag.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import com.zalvafen.androidexample.data.business.auth.WMailAccountListItem
import com.zalvafen.androidexample.data.business.auth.WMailLoginTenantItem

data class LoginUiState(
    val isPasswordLogin: Boolean = true,
    val isAddingAccount: Boolean = false,
    val isSubmitting: Boolean = false,
    val isSendingSmsCode: Boolean = false,
    val smsCodeCountdownDeadlineMillis: Long = 0L,
    val availableTenants: List<WMailLoginTenantItem> = emptyList(),
    val availableAccounts: List<WMailAccountListItem> = emptyList(),
    val selectedTenantEmailId: Long? = null,
    val errorMessageKey: String? = null,
    val loginSucceeded: Boolean = false,
)
