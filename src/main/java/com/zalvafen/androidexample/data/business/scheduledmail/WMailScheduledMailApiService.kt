/*
 * Declares the Retrofit endpoint that posts a scheduled-mail request body and returns the wrapped
 * ScheduledMailResponse.
 */
package com.zalvafen.androidexample.data.business.scheduledmail

import com.zalvafen.androidexample.data.network.ApiResponse
import retrofit2.http.Body
import retrofit2.http.POST

interface WMailScheduledMailApiService {
    @POST("rest/wmail/v1/scheduledmail/mail/send")
    suspend fun send(@Body request: ScheduledMailRequest): ApiResponse<ScheduledMailResponse>
}
