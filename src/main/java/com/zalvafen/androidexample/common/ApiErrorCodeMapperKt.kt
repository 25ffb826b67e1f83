/*
 * Extension helpers that pass a failure's code through ApiErrorCodeMapper and return either the
 * text key or the looked-up text.
 */
@file:JvmName("ApiErrorCodeMapperKt")

package com.zalvafen.androidexample.common

import com.zalvafen.androidexample.data.network.ApiResult

fun ApiResult.Failure.resolveTextKey(fallbackKey: String): String {
    return ApiErrorCodeMapper.resolveKey(
        code = code,
        fallbackKey = fallbackKey
    )
}

fun ApiResult.Failure.resolveText(fallbackKey: String): String {
    return ApiErrorCodeMapper.resolveText(
        code = code,
        fallbackKey = fallbackKey
    )
}
