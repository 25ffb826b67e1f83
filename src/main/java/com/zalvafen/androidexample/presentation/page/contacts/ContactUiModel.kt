/*
 * Immutable contact row. The display accessors return the stored name and email keys as they are.
 */
package com.zalvafen.androidexample.presentation.page.contacts

data class ContactUiModel(
    val id: String,
    val nameKey: String,
    val emailKey: String,
    val avatarColorRes: Int,
    val customContactId: Long? = null
) {
    fun displayName(): String = nameKey
    fun displayEmail(): String = emailKey
}
