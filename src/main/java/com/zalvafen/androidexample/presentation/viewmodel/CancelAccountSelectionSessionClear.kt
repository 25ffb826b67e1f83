/*
 * Clears the session held by the shared BusinessComponent session store when account selection is
 * cancelled.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import com.zalvafen.androidexample.data.business.BusinessComponent

internal fun LoginViewModel.cancelAccountSelectionSessionClear() {
    BusinessComponent.sessionStore.clearSession()
}
