/*
 * Declares the Retrofit endpoints for WMail sign-in and multi-account management, each a suspend
 * call returning an ApiResponse wrapper. Phone login runs in steps: sendSmsLoginCode, then
 * preAuthorizePhoneLogin yields a preAuthTicket, which getLoginTenantEmailList and
 * enterTenantEmail take to finish sign-in.
 */
package com.zalvafen.androidexample.data.business.auth

import com.zalvafen.androidexample.data.network.ApiResponse

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface WMailAuthApiService {

    /**
     * X-WMail-Skip-Bearer is set on the first six calls here. LoginSource: 1 is set on every call
     * returning WMailLoginResult, plus preAuthorizePhoneLogin.
     */
    @Headers("X-WMail-Skip-Bearer: true", "LoginSource: 1")
    @POST("rest/wmail/v1/login/emailbypassword")
    suspend fun loginByEmailPassword(
        @Body request: EmailPasswordLoginRequest
    ): ApiResponse<WMailLoginResult>

    /**
     * Yields no payload, so callers only learn success or failure.
     */
    @Headers("X-WMail-Skip-Bearer: true")
    @POST("rest/wmail/v1/verificationcode/sendsmscode")
    suspend fun sendSmsLoginCode(
        @Body request: SendSmsCodeRequest
    ): ApiResponse<Unit>

    @Headers("X-WMail-Skip-Bearer: true", "LoginSource: 1")
    @POST("rest/wmail/v1/login/phonebycode")
    suspend fun preAuthorizePhoneLogin(
        @Body request: PhoneCodeLoginRequest
    ): ApiResponse<WMailLoginPreAuthResult>

    /**
     * Unlike the other login steps, the ticket travels in the query string rather than a body.
     */
    @GET("rest/wmail/v1/login/gettenantemaillist")
    @Headers("X-WMail-Skip-Bearer: true")
    suspend fun getLoginTenantEmailList(
        @Query("preAuthTicket") preAuthTicket: String
    ): ApiResponse<List<WMailLoginTenantItem>>

    @Headers("X-WMail-Skip-Bearer: true", "LoginSource: 1")
    @POST("rest/wmail/v1/login/entertenantemail")
    suspend fun enterTenantEmail(
        @Body request: EnterTenantRequest
    ): ApiResponse<WMailLoginResult>

    /**
     * Carries the skip header like the sign-in calls above it.
     */
    @Headers("X-WMail-Skip-Bearer: true", "LoginSource: 1")
    @POST("rest/wmail/v1/login/refreshtoken")
    suspend fun refreshToken(
        @Body request: RefreshTokenRequest
    ): ApiResponse<WMailLoginResult>

    /**
     * None of the remaining five calls sets X-WMail-Skip-Bearer.
     */
    @Headers("LoginSource: 1")
    @POST("rest/wmail/v1/login/switchtenantemail")
    suspend fun switchTenantEmail(
        @Body request: SwitchTenantEmailRequest
    ): ApiResponse<WMailLoginResult>

    @Headers("LoginSource: 1")
    @POST("rest/wmail/v1/login/addaccount")
    suspend fun addAccount(
        @Body request: AddAccountRequest
    ): ApiResponse<WMailLoginResult>

    @Headers("LoginSource: 1")
    @POST("rest/wmail/v1/login/switchtoaccount")
    suspend fun switchToAccount(
        @Body request: SwitchToAccountRequest
    ): ApiResponse<WMailLoginResult>

    /**
     * Takes no parameters and sets neither custom header.
     */
    @GET("rest/wmail/v1/login/accountlist")
    suspend fun getAccountList(): ApiResponse<List<WMailAccountListItem>>

    /**
     * Like sendSmsLoginCode, returns no payload on success.
     */
    @POST("rest/wmail/v1/login/removeaccount")
    suspend fun removeAccount(
        @Body request: RemoveAccountRequest
    ): ApiResponse<Unit>
}
