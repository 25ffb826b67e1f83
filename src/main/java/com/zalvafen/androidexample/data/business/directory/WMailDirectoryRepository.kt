/*
 * Holds the current tenant's org user tree in a StateFlow, filled either from a per-tenant cache
 * or from the network. refresh fetches on the IO dispatcher, caches every successful result under
 * the fetched tenant, and publishes it only if the session still has that tenant. Contact add,
 * update and delete go through executeMutation, which refreshes the tree after a success so
 * observers see the change. getContact only fetches and touches neither cache nor flow.
 */
package com.zalvafen.androidexample.data.business.directory

import android.content.Context
import com.zalvafen.androidexample.data.auth.WMailSessionStore
import com.zalvafen.androidexample.data.local.WMailDirectoryCacheStore
import com.zalvafen.androidexample.data.network.ApiResponse
import com.zalvafen.androidexample.data.network.ApiResult
import com.zalvafen.androidexample.data.network.NetworkExecutor
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

class WMailDirectoryRepository(
    private val service: WMailDirectoryApiService,
    private val sessionStore: WMailSessionStore,
    context: Context,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : WMailDirectoryGateway {
    private val cacheStore = WMailDirectoryCacheStore.getInstance(context)
    private val mutableData = MutableStateFlow<WMailOrgUserTreeData?>(null)

    override val data: StateFlow<WMailOrgUserTreeData?> = mutableData

    override suspend fun refresh(): ApiResult<WMailOrgUserTreeData> = withContext(ioDispatcher) {
        // A missing session becomes 0, so both no session and a non-positive tenant id fail here
        // before any network call.
        val tenantId = sessionStore.currentSession()?.tenantId ?: 0
        if (tenantId <= 0) {
            return@withContext ApiResult.Failure(
                CODE_NO_SESSION,
                "WMail tenant session is unavailable"
            )
        }
        val result = NetworkExecutor.executeNonNull { service.getOrgUserTree() }
        if (result is ApiResult.Success) {
            // The cache is keyed by the fetched tenant, so writing it even after a tenant switch
            // never mixes one tenant's tree into another's.
            cacheStore.write(tenantId, result.data)
            // Only publish if the session still belongs to the tenant that was fetched.
            if (sessionStore.currentSession()?.tenantId == tenantId) {
                mutableData.value = result.data
            }
        }
        result
    }

    override fun loadCached() {
        val tenantId = sessionStore.currentSession()?.tenantId ?: 0
        // Not suspend, so the cache read runs on the caller's thread. With no session the flow is
        // cleared to null instead of keeping the previous tenant's tree.
        mutableData.value = if (tenantId > 0) cacheStore.read(tenantId) else null
    }

    override suspend fun addContact(request: WMailAddContactRequest): ApiResult<Unit> =
        executeMutation { service.addContact(request) }

    override suspend fun updateContact(request: WMailUpdateContactRequest): ApiResult<Unit> =
        executeMutation { service.updateContact(request) }

    override suspend fun deleteContact(contactId: Long): ApiResult<Unit> =
        executeMutation { service.deleteContact(contactId) }

    override suspend fun getContact(contactId: Long): ApiResult<WMailContactDetail> =
        withContext(ioDispatcher) {
            NetworkExecutor.executeNonNull { service.getContact(contactId) }
        }

    private suspend fun executeMutation(apiCall: suspend () -> ApiResponse<*>): ApiResult<Unit> =
        withContext(ioDispatcher) {
            val result = NetworkExecutor.executeUnit(apiCall)
            if (result is ApiResult.Success) {
                // The refresh result is dropped, so the caller gets the mutation's success even if
                // reloading the tree fails.
                refresh()
            }
            result
        }

    companion object {
        const val CODE_NO_SESSION = -2301
    }
}
