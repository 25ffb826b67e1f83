/*
 * View model that forwards a password change to a WMailPasswordGateway, defaulting to
 * BusinessComponent's repository. Another gateway can be passed to the constructor.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import androidx.lifecycle.ViewModel
import com.zalvafen.androidexample.data.business.BusinessComponent
import com.zalvafen.androidexample.data.business.auth.WMailPasswordGateway
import com.zalvafen.androidexample.data.network.ApiResult

class ChangePasswordViewModel(
    private val passwordGateway: WMailPasswordGateway =
        BusinessComponent.passwordRepository
) : ViewModel() {
    /**
     * Suspends; the caller provides the coroutine and handles the ApiResult.
     */
    suspend fun changePassword(email: String, newPassword: String): ApiResult<Unit> =
        passwordGateway.changePassword(email, newPassword)
}
