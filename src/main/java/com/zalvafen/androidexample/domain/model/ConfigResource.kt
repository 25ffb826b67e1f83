/*
 * Describes one resource by optional name, URL and hash, each defaulting to null.
 */
package com.zalvafen.androidexample.domain.model

data class ConfigResource(
    val resourceName: String? = null,
    val resourceUrl: String? = null,
    val resourceHash: String? = null
)
