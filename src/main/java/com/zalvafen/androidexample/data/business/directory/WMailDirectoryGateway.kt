package com.zalvafen.androidexample.data.business.directory

import com.zalvafen.androidexample.data.network.ApiResult
import kotlinx.coroutines.flow.StateFlow

/**
 * 通讯录数据网关。
 */
interface WMailDirectoryGateway {

    /** 当前状态：组织树数据。 */
    val data: StateFlow<WMailOrgUserTreeData?>

    /** 从缓存加载。 */
    fun loadCached()

    /** 刷新网络数据。 */
    suspend fun refresh(): ApiResult<WMailOrgUserTreeData>

    /** 联系人新增。 */
    suspend fun addContact(request: WMailAddContactRequest): ApiResult<Unit>

    /** 联系人详情。 */
    suspend fun getContact(contactId: Long): ApiResult<WMailContactDetail>

    /** 联系人更新。 */
    suspend fun updateContact(request: WMailUpdateContactRequest): ApiResult<Unit>

    /** 联系人删除。 */
    suspend fun deleteContact(contactId: Long): ApiResult<Unit>
}
