/*
 * Asks the shared session store to confirm the current session and returns whether it was
 * confirmed.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import com.zalvafen.androidexample.data.business.BusinessComponent

internal fun LoginViewModel.confirmSessionAndPublishLoginSuccessConfirmed(): Boolean {
    return BusinessComponent.sessionStore.confirmCurrentSession()
}
