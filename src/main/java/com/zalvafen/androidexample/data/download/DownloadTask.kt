/*
 * Snapshot of one download's state, byte counts and any failure.
 */
package com.zalvafen.androidexample.data.download

data class DownloadTask(
    val id: String,
    val request: DownloadRequest,
    val state: DownloadTaskState,
    val downloadedBytes: Long,
    val totalBytes: Long? = null,
    val failure: DownloadFailure? = null,
) {
    /**
     * Null when the total is unknown or zero; for example, 150 of 100 bytes clamps to 1.0.
     */
    val progress: Float?
        get() = totalBytes
            ?.takeIf { it > 0L }
            ?.let { (downloadedBytes.toFloat() / it).coerceIn(0f, 1f) }
}
