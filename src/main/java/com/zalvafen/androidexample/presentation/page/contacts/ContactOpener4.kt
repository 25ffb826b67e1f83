/*
 * Turns a contact-selection callback into navigation by passing each selected contact to
 * openContact on the held controller.
 */
package com.zalvafen.androidexample.presentation.page.contacts

import androidx.navigation.NavHostController

private class ContactOpener4(
    private val navController: NavHostController,
) : (ContactUiModel) -> Unit {
    override fun invoke(contact: ContactUiModel) {
        navController.openContact(contact)
    }
}
