/*
 * Holds one mail account's address, provider key and two status flags, compared by value.
 */
package com.zalvafen.androidexample.presentation.viewmodel

data class ManagedMailAccount(
        val email: String,
        val providerKey: String,
        val isActive: Boolean,
        val credentialAvailable: Boolean
)
