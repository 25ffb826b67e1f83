/*
 * Declares the Retrofit GET for the remote app config, sending caller-built headers plus the app
 * version and config type as query parameters.
 */
package com.zalvafen.androidexample.data.config

import com.zalvafen.androidexample.data.network.ApiResponse
import com.zalvafen.androidexample.domain.model.RemoteAppConfig
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Query

interface ConfigApiService {
    @GET("api/config")
    suspend fun getConfig(
        @HeaderMap headers: Map<String, String>,
        @Query("AppVersion") appVersion: String,
        @Query("ConfigType") configType: Int
    ): ApiResponse<RemoteAppConfig>
}
