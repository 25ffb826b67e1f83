/*
 * Declares the Retrofit endpoint that fetches the mail protocol credential, wrapped in the app's
 * ApiResponse envelope.
 */
package com.zalvafen.androidexample.data.business.mailgate

import com.zalvafen.androidexample.data.network.ApiResponse
import retrofit2.http.GET

interface WMailMailGateApiService {
    @GET("rest/wmail/v1/mailgateprotocol/protocol/credential")
    suspend fun getProtocolCredential(): ApiResponse<WMailProtocolCredential>
}
