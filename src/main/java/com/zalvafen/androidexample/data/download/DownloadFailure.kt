/*
 * Details of a failed download; httpStatus and cause default to null.
 */
package com.zalvafen.androidexample.data.download

data class DownloadFailure(
    val code: DownloadErrorCode,
    val message: String,
    val httpStatus: Int? = null,
    val cause: Throwable? = null,
)
