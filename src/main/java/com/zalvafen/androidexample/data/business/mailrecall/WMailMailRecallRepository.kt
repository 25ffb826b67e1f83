/*
 * Implements the recall gateway by checking the input first and then calling the Retrofit service
 * on the injected dispatcher, which is Dispatchers.IO by default. Bad input returns a Failure with
 * a fixed code and makes no network call. Valid input is packed into a MailRecallRequest and
 * passed to NetworkExecutor, and the ApiResult it gives back is returned as is.
 */
package com.zalvafen.androidexample.data.business.mailrecall

import com.zalvafen.androidexample.data.network.ApiResult
import com.zalvafen.androidexample.data.network.NetworkExecutor
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WMailMailRecallRepository(
    private val service: WMailMailRecallApiService,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : WMailMailRecallGateway {

    override suspend fun recall(folder: String, sentFolderUid: Long, reason: String?): ApiResult<Unit> = withContext(ioDispatcher) {
        // The request carries the uid as an Int, so it must be positive and fit into that range.
        if (folder.isBlank() || sentFolderUid !in 1..Int.MAX_VALUE.toLong()) {
            // Example: a uid of 0 or 2147483648, or a folder of only spaces, stops here; a uid of
            // 42 passes and is sent as 42.
            return@withContext ApiResult.Failure(
                CODE_INVALID_REQUEST,
                "WMail recall request is invalid"
            )
        }
        NetworkExecutor.executeUnit {
            service.recall(
                MailRecallRequest(
                    folder = folder,
                    sentFolderUid = sentFolderUid.toInt(),
                    reason = reason
                )
            )
        }
    }

    companion object {
        const val CODE_INVALID_REQUEST: Int = -2403
    }
}
