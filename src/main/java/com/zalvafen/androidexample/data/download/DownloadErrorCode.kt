/*
 * Categories of download failure, carried as DownloadFailure's code.
 */
package com.zalvafen.androidexample.data.download

enum class DownloadErrorCode {
    HTTP,
    EMPTY_BODY,
    INCOMPLETE,
    INSUFFICIENT_STORAGE,
    CHECKSUM,
    FILE_SYSTEM,
    NETWORK,
    UNKNOWN,
}
