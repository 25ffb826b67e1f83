/*
 * Provides a no-argument back action that reads the held state's value at each call, not at
 * construction, and passes that current UI state to returnToPreviousPage.
 */
package com.zalvafen.androidexample.presentation.page.contacts

import androidx.compose.runtime.State
import androidx.navigation.NavHostController

import com.zalvafen.androidexample.presentation.viewmodel.ContactManagementUiState

private class ReturnToPreviousPageAction1(
    private val navController: NavHostController,
    private val contactManagementState: State<ContactManagementUiState>,
) : () -> Unit {
    override fun invoke() {
        navController.returnToPreviousPage(contactManagementState.value)
    }
}
