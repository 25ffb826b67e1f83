/*
 * Declares the Retrofit suspend endpoints under rest/wmail/v1/accountsettings; each call returns
 * its payload wrapped in ApiResponse, so callers unwrap success or failure themselves.
 */
package com.zalvafen.androidexample.data.business.accountsettings

import com.zalvafen.androidexample.data.network.ApiResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Remote account-settings API for tenant mail configuration, signatures and avatar updates.
 */
interface WMailAccountSettingsApiService {

    @GET("rest/wmail/v1/accountsettings/mailconfig")
    suspend fun getMailConfig(): ApiResponse<TenantMailConfigModel>

    /**
     * The tenant id is sent as the "tenantId" query parameter.
     */
    @GET("rest/wmail/v1/accountsettings/signature/list")
    suspend fun getSignatures(
        @Query("tenantId") tenantId: Int,
    ): ApiResponse<List<TenantSignatureItemModel>>

    /**
     * The request body carries the tenantEmailId and avatarUrl keys, and a success response has no
     * payload.
     */
    @POST("rest/wmail/v1/accountsettings/avatar/update")
    suspend fun updateAvatar(@Body request: UpdateAvatarRequest): ApiResponse<Unit>
}
