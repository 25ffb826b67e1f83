/*
 * Writes HTTP logs and curl commands to Logcat at debug level under separate tags. Each line is
 * logged on its own, and long lines are split into 3500-character pieces.
 */
package com.zalvafen.androidexample.data.network

import android.util.Log

internal object AndroidHttpLogSink : HttpLogSink {
    private const val HTTP_LOG_TAG = "WMailHttp"
    private const val CURL_LOG_TAG = "WMailCurl"
    private const val LOG_CHUNK_SIZE = 3500

    override fun http(message: String) {
        logChunked(HTTP_LOG_TAG, message)
    }

    override fun curl(command: String) {
        logChunked(CURL_LOG_TAG, command)
    }

    private fun logChunked(tag: String, message: String) {
        message.lineSequence().forEach { line ->
            if (line.isEmpty()) {
                // An empty line is logged as a blank entry because chunking an empty string
                // returns no pieces, so the line would otherwise disappear.
                Log.d(tag, "")
            } else {
                line.chunked(LOG_CHUNK_SIZE).forEach { part ->
                    Log.d(tag, part)
                }
            }
        }
    }
}
