/*
 * Offers the login operations as plain-argument suspend calls that mirror the WMail auth endpoints
 * but return ApiResult instead of ApiResponse.
 */
package com.zalvafen.androidexample.data.business.auth

import com.zalvafen.androidexample.data.network.ApiResult

interface WMailLoginGateway {
    suspend fun loginByEmailPassword(email: String, password: String): ApiResult<WMailLoginResult>

    suspend fun sendSmsLoginCode(areaCode: String, phoneNo: String): ApiResult<Unit>

    /**
     * Returns a PhoneLoginChallenge rather than the raw WMailLoginPreAuthResult, so an
     * implementation maps the response before callers see it.
     */
    suspend fun preAuthorizePhoneLogin(
        areaCode: String,
        phoneNo: String,
        code: String
    ): ApiResult<PhoneLoginChallenge>

    suspend fun getTenantEmailList(preAuthTicket: String): ApiResult<List<WMailLoginTenantItem>>

    /**
     * preAuthTicket comes from preAuthorizePhoneLogin; tenantId and tenantEmailId select one entry
     * from getTenantEmailList.
     */
    suspend fun enterTenantEmail(
        preAuthTicket: String,
        tenantId: Int,
        tenantEmailId: Long
    ): ApiResult<WMailLoginResult>

    suspend fun refreshSession(accessToken: String, refreshToken: String): ApiResult<WMailLoginResult>

    suspend fun switchTenantEmail(
        tenantId: Int,
        tenantEmailId: Long
    ): ApiResult<WMailLoginResult>

    suspend fun addAccount(
        email: String,
        password: String
    ): ApiResult<WMailLoginResult>

    suspend fun switchToAccount(
        tenantId: Int,
        tenantEmailId: Long
    ): ApiResult<WMailLoginResult>

    suspend fun getAccountList(): ApiResult<List<WMailAccountListItem>>

    suspend fun removeAccount(
        tenantId: Int,
        tenantEmailId: Long
    ): ApiResult<Unit>
}
