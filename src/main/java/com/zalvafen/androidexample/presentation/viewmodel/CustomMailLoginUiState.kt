/*
 * Holds the custom mail login screen's progress, success flag and error.
 */
package com.zalvafen.androidexample.presentation.viewmodel

internal data class CustomMailLoginUiState(
    val isLoggingIn: Boolean = false,
    val loginSucceeded: Boolean = false,
    val error: CustomMailLoginError? = null
)
