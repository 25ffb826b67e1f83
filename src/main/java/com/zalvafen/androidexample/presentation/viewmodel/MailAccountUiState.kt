/*
 * Immutable snapshot of mail account login input, the target to navigate to, error text, and
 * in-progress flag; defaults describe the state before any input.
 */
package com.zalvafen.androidexample.presentation.viewmodel

data class MailAccountUiState(
    val email: String = "",
    val authorizationCode: String = "",
    val destination: MailAccountDestination? = null,
    val errorMessage: String? = null,
    val isLoggingIn: Boolean = false
)
