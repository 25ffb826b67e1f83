@file:JvmName("MailAccountViewModelKt")

package com.zalvafen.androidexample.presentation.viewmodel

import com.zalvafen.androidexample.data.business.auth.WMailAccountListItem

// Prefers the current account, then falls back to the first account of the tenant; both need a non-blank email.
internal fun List<WMailAccountListItem>.currentAccountEmail(
    tenantId: Int
): String? = (firstOrNull { account ->
    val rawEmail = account.email
    // A current account wins even when its tenantId differs; null comes back when neither lookup
    // matches.
    account.isCurrent && !rawEmail.isNullOrBlank()
} ?: firstOrNull { it.tenantId == tenantId && !it.email.isNullOrBlank() })?.email?.trim()?.takeIf(String::isNotEmpty)
