package com.zalvafen.androidexample.data.business.directory

import com.zalvafen.androidexample.data.network.ApiResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * WMail 通讯录 REST API。
 */
interface WMailDirectoryApiService {

    /**
     * 获取组织与个人通讯录树。
     * Path: rest/wmail/v1/orguser/orguser/tree
     * Method: GET
     */
    @GET("rest/wmail/v1/orguser/orguser/tree")
    suspend fun getOrgUserTree(
        @Query("keyword") keyword: String? = null
    ): ApiResponse<WMailOrgUserTreeData>

    /**
     * 联系人新增。
     * Path: rest/wmail/v1/contact/addcontact
     * Method: POST
     */
    @POST("rest/wmail/v1/contact/addcontact")
    suspend fun addContact(@Body request: WMailAddContactRequest): ApiResponse<Unit>

    /**
     * 联系人详情。
     * Path: rest/wmail/v1/contact/getcontact/{contactId}
     * Method: GET
     */
    @GET("rest/wmail/v1/contact/getcontact/{contactId}")
    suspend fun getContact(@Path("contactId") contactId: Long): ApiResponse<WMailContactDetail>

    /**
     * 联系人更新。
     * Path: rest/wmail/v1/contact/updatecontact
     * Method: POST
     */
    @POST("rest/wmail/v1/contact/updatecontact")
    suspend fun updateContact(@Body request: WMailUpdateContactRequest): ApiResponse<Unit>

    /**
     * 联系人删除。
     * Path: rest/wmail/v1/contact/deletecontact/{contactId}
     * Method: POST
     */
    @POST("rest/wmail/v1/contact/deletecontact/{contactId}")
    suspend fun deleteContact(@Path("contactId") contactId: Long): ApiResponse<Unit>
}
