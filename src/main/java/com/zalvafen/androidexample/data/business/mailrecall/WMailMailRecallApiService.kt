/*
 * Retrofit declaration of one suspend POST that sends a MailRecallRequest as its body and expects
 * a Unit payload.
 */
package com.zalvafen.androidexample.data.business.mailrecall

import com.zalvafen.androidexample.data.network.ApiResponse
import retrofit2.http.Body
import retrofit2.http.POST

interface WMailMailRecallApiService {
    @POST("rest/wmail/v1/mailrecall/recall")
    suspend fun recall(@Body request: MailRecallRequest): ApiResponse<Unit>
}
