/*
 * A body prepared for logging: the captured text, or null when it was omitted, plus a summary.
 */
package com.zalvafen.androidexample.data.network

data class HttpBodyLogSnapshot(
    val text: String?,
    val summary: String
)
