/*
 * Retrofit declaration of the country-list GET. The fixed header is added to this call only.
 */
package com.zalvafen.androidexample.data.business.reference

import com.zalvafen.androidexample.data.network.ApiResponse
import retrofit2.http.GET
import retrofit2.http.Headers

interface WMailReferenceApiService {

    @Headers("X-WMail-Skip-Bearer: true")
    @GET("rest/wmail/v1/country")
    suspend fun getCountries(): ApiResponse<List<WMailRemoteCountry>>
}
