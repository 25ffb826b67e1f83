/*
 * Contract for recalling a sent mail: it takes the uid as Long and returns an ApiResult.
 */
package com.zalvafen.androidexample.data.business.mailrecall

import com.zalvafen.androidexample.data.network.ApiResult

interface WMailMailRecallGateway {
    suspend fun recall(folder: String, sentFolderUid: Long, reason: String? = null): ApiResult<Unit>
}
