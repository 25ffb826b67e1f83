/*
 * Changes a password through the Retrofit service: the email and new password are packed into a
 * ChangePasswordRequest, and NetworkExecutor.executeUnit turns the call into an ApiResult on the
 * injected dispatcher.
 */
package com.zalvafen.androidexample.data.business.auth

import com.zalvafen.androidexample.data.network.ApiResult
import com.zalvafen.androidexample.data.network.NetworkExecutor
import kotlin.Unit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WMailPasswordRepository(
    private val service: WMailPasswordApiService,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : WMailPasswordGateway {
    override suspend fun changePassword(
        email: String,
        newPassword: String,
    ): ApiResult<Unit> {
        // withContext suspends until the block finishes and returns its result, leaving the
        // caller's own dispatcher unchanged.
        return withContext(ioDispatcher) {
            NetworkExecutor.executeUnit {
                service.changePassword(
                    ChangePasswordRequest(
                        email = email,
                        newPassword = newPassword,
                    ),
                )
            }
        }
    }
}
