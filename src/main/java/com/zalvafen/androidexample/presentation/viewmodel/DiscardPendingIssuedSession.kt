/*
 * Clears the stored session when a just-issued password-login session is dropped.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import com.zalvafen.androidexample.data.business.BusinessComponent

internal fun LoginViewModel.discardPendingIssuedSessionClear() {
    BusinessComponent.sessionStore.clearSession()
}
