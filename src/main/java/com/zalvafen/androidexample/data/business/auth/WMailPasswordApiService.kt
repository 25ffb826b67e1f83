/*
 * Declares a Retrofit endpoint that sends a ChangePasswordRequest as the POST body and returns an
 * ApiResponse with no payload.
 */
package com.zalvafen.androidexample.data.business.auth

import com.zalvafen.androidexample.data.network.ApiResponse
import kotlin.Unit
import retrofit2.http.Body
import retrofit2.http.POST

interface WMailPasswordApiService {

    /**
     * The path is relative, so Retrofit resolves it against the configured base URL.
     */
    @POST("rest/wmail/v1/reset/changepassword")
    suspend fun changePassword(
        @Body request: ChangePasswordRequest,
    ): ApiResponse<Unit>
}
