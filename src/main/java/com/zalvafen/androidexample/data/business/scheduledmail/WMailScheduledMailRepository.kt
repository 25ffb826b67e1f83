/*
 * Implements the scheduled-mail gateway by calling the Retrofit service on an injectable
 * dispatcher and turning its ApiResponse into an ApiResult through NetworkExecutor.executeNonNull.
 */
package com.zalvafen.androidexample.data.business.scheduledmail

import com.zalvafen.androidexample.data.network.ApiResult
import com.zalvafen.androidexample.data.network.NetworkExecutor
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WMailScheduledMailRepository(
    private val service: WMailScheduledMailApiService,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : WMailScheduledMailGateway {

    override suspend fun send(request: ScheduledMailRequest): ApiResult<ScheduledMailResponse> {
        // Switching to ioDispatcher keeps the network call off the caller's thread, and tests can
        // pass another dispatcher.
        return withContext(ioDispatcher) {
            NetworkExecutor.executeNonNull { service.send(request) }
        }
    }
}
