/*
 * The outcome of an API call: either the data, or a failure with a code, a message and optional
 * details.
 */
package com.zalvafen.androidexample.data.network

sealed interface ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>
    data class Failure(
        val code: Int,
        val message: String,
        val cause: Throwable? = null,
        val httpStatus: Int? = null
    ) : ApiResult<Nothing>
}
