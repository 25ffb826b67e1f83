/*
 * Turns a department-selection callback into navigation by passing each selected department to
 * openDepartment on the held controller.
 */
package com.zalvafen.androidexample.presentation.page.contacts

import androidx.navigation.NavHostController

private class DepartmentOpener2(
    private val navController: NavHostController,
) : (ContactDepartmentUiModel) -> Unit {
    override fun invoke(department: ContactDepartmentUiModel) {
        navController.openDepartment(department)
    }
}
