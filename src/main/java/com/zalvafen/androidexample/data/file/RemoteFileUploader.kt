package com.zalvafen.androidexample.data.file

import com.zalvafen.androidexample.data.network.ApiResult
import java.io.IOException

/**
 * A Failure becomes an IOException carrying its message and cause.
 */
private fun <T> ApiResult<T>.getOrThrow(): T =
    when (this) {
        is ApiResult.Success -> data
        is ApiResult.Failure -> throw IOException(message, cause)
    }
