/*
 * Contract for starting a mail session for an email, reporting the outcome as an ApiResult.
 */
package com.zalvafen.androidexample.data.business.mailgate

import com.zalvafen.androidexample.data.network.ApiResult

interface WMailMailGateGateway {
    suspend fun initializeMailSession(email: String): ApiResult<Unit>
}
