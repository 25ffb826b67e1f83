/*
 * Pairs any value with its shown name and e-mail and a module-internal token set.
 */
package com.zalvafen.androidexample.presentation.page.contacts

data class ContactSearchItem<T>(
    val value: T,
    val displayName: String,
    val displayEmail: String,
    internal val searchTokens: Set<String>
)
