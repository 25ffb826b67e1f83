/*
 * Adapts a three-string callback to the view model: each call forwards first name, last name and
 * department name to addContact unchanged, in that order.
 */
package com.zalvafen.androidexample.presentation.page.contacts

import com.zalvafen.androidexample.presentation.viewmodel.ContactManagementViewModel

private class ContactAdder(
    private val viewModel: ContactManagementViewModel,
) : (String, String, String) -> Unit {
    override fun invoke(
        firstName: String,
        lastName: String,
        departmentName: String,
    ) {
        viewModel.addContact(firstName, lastName, departmentName)
    }
}
