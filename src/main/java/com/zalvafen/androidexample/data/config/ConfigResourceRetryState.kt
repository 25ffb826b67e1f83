/*
 * Holds a resource's hash and URL together with a retry-after value in milliseconds.
 */
package com.zalvafen.androidexample.data.config

data class ConfigResourceRetryState(
    val resourceHash: String,
    val resourceUrl: String,
    val retryAfterMillis: Long
)
