/*
 * UI model for one department; path defaults to nameKey, and displayName returns nameKey
 * unchanged.
 */
package com.zalvafen.androidexample.presentation.page.contacts

data class ContactDepartmentUiModel(
    val id: String,
    val nameKey: String,
    val path: String = nameKey,
    val email: String = ""
) {
    fun displayName(): String = nameKey
}
