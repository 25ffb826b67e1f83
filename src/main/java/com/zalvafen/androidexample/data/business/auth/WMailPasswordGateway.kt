/*
 * Declares a suspend password-change operation that yields an ApiResult without payload;
 * WMailPasswordRepository implements it.
 */
package com.zalvafen.androidexample.data.business.auth

import com.zalvafen.androidexample.data.network.ApiResult
import kotlin.Unit

interface WMailPasswordGateway {
    suspend fun changePassword(
        email: String,
        newPassword: String,
    ): ApiResult<Unit>
}
