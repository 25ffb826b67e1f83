/*
 * Sends the already validated email and password to addAccount or loginByEmailPassword, depending
 * on add-account mode. It then routes the outcome: an add-account success goes straight to mail
 * session setup, an ordinary login goes to account selection, and a failure publishes a mapped
 * error key. It runs inside the view model's coroutine after submit has already set isSubmitting.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import com.zalvafen.androidexample.data.network.ApiResult

/**
 * 按当前状态添加账户或以邮箱密码登录，并处理登录结果。
 */
internal suspend fun LoginViewModel.loginByEmailPasswordFlow(
    currentState: LoginUiState,
    normalizedEmail: String,
    password: String,
) {
    val loginResult = if (currentState.isAddingAccount) {
        loginGateway.addAccount(
            email = normalizedEmail,
            password = password,
        )
    } else {
        loginGateway.loginByEmailPassword(
            email = normalizedEmail,
            password = password,
        )
    }

    when (loginResult) {
        is ApiResult.Success -> {
            if (currentState.isAddingAccount) {
                val addedResult = loginResult.data
                // The result is stored before session setup, so continueAccountSelection and the
                // cleanup paths can see the newly added account.
                pendingPasswordLoginResult = addedResult
                initializeMailSession(
                    email = addedResult.email,
                    defaultErrorKey = "login.error.failed",
                )
            } else {
                preparePasswordAccountSelection(loginResult.data)
            }
        }
        is ApiResult.Failure -> {
            val mappedError = loginResult.toLoginErrorKey("login.error.failed")
            publishFailure(mappedError)
        }
    }
}
