/*
 * Runs suspend API calls and turns their outcomes into an ApiResult instead of letting exceptions
 * escape. Three entry points cover wrapped ApiResponse bodies that must carry data, wrapped
 * responses whose data is ignored, and raw Retrofit Responses checked by HTTP status. Each goes
 * through executeSafely, which maps thrown exceptions to negative local error codes. Business
 * failures keep the response's own code and message, and that code is passed to
 * WMailSessionBusinessEventCenter before the failure is returned.
 */
package com.zalvafen.androidexample.data.network

import com.google.gson.JsonParseException

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

import retrofit2.HttpException
import retrofit2.Response

object NetworkExecutor {
    /**
     * Client-side codes for failures that carry no usable code from the response body.
     */
    const val CODE_EMPTY_DATA = -1001
    const val CODE_TIMEOUT = -1002
    const val CODE_HTTP_ERROR = -1003
    const val CODE_PARSE_ERROR = -1004
    const val CODE_NETWORK_ERROR = -1005
    const val CODE_UNKNOWN_ERROR = -1099

    suspend fun <T> executeNonNull(
        apiCall: suspend () -> ApiResponse<T>,
    ): ApiResult<T> = executeSafely {
        val response = apiCall()
        if (!response.isSuccess) {
            response.toBusinessFailure()
        } else {
            // A successful envelope with null data still fails: isSuccess true with data null
            // gives Failure(-1001, "Response data is empty").
            response.data?.let { ApiResult.Success(it) }
                ?: ApiResult.Failure(
                    code = CODE_EMPTY_DATA,
                    message = "Response data is empty",
                )
        }
    }

    suspend fun executeUnit(
        apiCall: suspend () -> ApiResponse<*>,
    ): ApiResult<Unit> = executeSafely {
        val response = apiCall()
        if (response.isSuccess) {
            ApiResult.Success(Unit)
        } else {
            response.toBusinessFailure()
        }
    }

    suspend fun <T> executeResponse(
        apiCall: suspend () -> Response<T>,
    ): ApiResult<Response<T>> = executeSafely {
        val response = apiCall()
        // On success the whole Response is wrapped so callers can read headers and status. A
        // non-2xx status becomes CODE_HTTP_ERROR with the status kept in httpStatus, without
        // throwing.
        if (response.isSuccessful) {
            ApiResult.Success(response)
        } else {
            response.toHttpFailure()
        }
    }

    private suspend fun <T> executeSafely(
        block: suspend () -> ApiResult<T>,
    ): ApiResult<T> {
        return try {
            block()
        } catch (exception: Exception) {
            // Coroutine cancellation uses this exception type, so it is rethrown instead of
            // becoming a Failure. Swallowing it would let a cancelled coroutine carry on as if the
            // call had merely failed.
            if (exception is CancellationException) {
                throw exception
            }
            exception.toFailure()
        }
    }

    private fun ApiResponse<*>.toBusinessFailure(): ApiResult.Failure {
        // The code reaches the event center on every business failure from executeNonNull or
        // executeUnit, before the Failure is built.
        WMailSessionBusinessEventCenter.publishIfRequired(code)
        return ApiResult.Failure(
            code = code,
            message = message.orEmpty(),
        )
    }

    private fun Response<*>.toHttpFailure(): ApiResult.Failure =
        ApiResult.Failure(
            code = CODE_HTTP_ERROR,
            message = "HTTP ${code()}",
            httpStatus = code(),
        )

    /**
     * Branch order matters: SocketTimeoutException is an IOException, so it is checked first and
     * maps to -1002 rather than -1005. HttpException and JsonParseException get their own codes,
     * and anything else falls to -1099.
     */
    private fun Exception.toFailure(): ApiResult.Failure =
        when (this) {
            is SocketTimeoutException -> ApiResult.Failure(
                code = CODE_TIMEOUT,
                message = message.orEmpty(),
                cause = this,
            )
            is HttpException -> ApiResult.Failure(
                code = CODE_HTTP_ERROR,
                message = "HTTP ${code()}",
                cause = this,
                httpStatus = code(),
            )
            is JsonParseException -> ApiResult.Failure(
                code = CODE_PARSE_ERROR,
                message = message.orEmpty(),
                cause = this,
            )
            is IOException -> ApiResult.Failure(
                code = CODE_NETWORK_ERROR,
                message = message.orEmpty(),
                cause = this,
            )
            else -> ApiResult.Failure(
                code = CODE_UNKNOWN_ERROR,
                message = message.orEmpty(),
                cause = this,
            )
        }
}
