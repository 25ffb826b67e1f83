/*
 * Contact form state: submission and loading flags, the contact being edited, and a pending event.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import com.zalvafen.androidexample.data.business.directory.WMailContactDetail

data class ContactManagementUiState(
    val isSubmitting: Boolean = false,
    val isLoadingContact: Boolean = false,
    val editingContact: WMailContactDetail? = null,
    val event: ContactManagementEvent? = null
)
