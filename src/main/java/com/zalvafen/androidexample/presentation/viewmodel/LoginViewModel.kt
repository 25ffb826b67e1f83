package com.zalvafen.androidexample.presentation.viewmodel

import com.zalvafen.androidexample.data.business.auth.WMailAccountListItem

/**
 * Keeps accounts with positive ids and a non-blank email, then the first entry per tenantEmailId.
 */
fun List<WMailAccountListItem>.selectableLoginAccounts(): List<WMailAccountListItem> {
    return filter { account ->
        account.userId > 0L &&
            account.tenantId > 0 &&
            account.tenantEmailId > 0L &&
            !account.email.isNullOrBlank()
    }.distinctBy { account -> account.tenantEmailId }
}

/**
 * Either id at or below zero means no switch.
 */
fun shouldSwitchToBoundAccount(loginUserId: Long, selectedUserId: Long): Boolean {
    return loginUserId > 0L && selectedUserId > 0L && loginUserId != selectedUserId
}
