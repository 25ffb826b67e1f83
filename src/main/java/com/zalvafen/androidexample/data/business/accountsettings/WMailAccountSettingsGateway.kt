/*
 * A suspend contract that hands results back as ApiResult rather than the service's raw
 * ApiResponse.
 */
package com.zalvafen.androidexample.data.business.accountsettings

import com.zalvafen.androidexample.data.network.ApiResult

/**
 * Contract for access to tenant account-settings information.
 */
interface WMailAccountSettingsGateway {
    /**
     * Takes no tenant id, whereas the service's signature-list call requires one.
     */
    suspend fun getSignatures(): ApiResult<List<TenantSignatureItemModel>>
    suspend fun refreshMailConfig(): ApiResult<TenantMailConfigModel>
    suspend fun updateAvatar(
        tenantEmailId: Long,
        avatarUrl: String,
    ): ApiResult<Unit>
}
