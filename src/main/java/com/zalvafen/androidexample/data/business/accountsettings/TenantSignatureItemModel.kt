package com.zalvafen.androidexample.data.business.accountsettings

/**
 * Signature entry returned by the account-settings API.
 */
data class TenantSignatureItemModel(
    val id: Long = 0L,
    val tenantId: Int = 0,
    val signatureName: String? = null,
    val signatureContent: String? = null,
    val isDefault: Boolean = false,
)
