/*
 * Holds one cached mail folder as an immutable value with generated equality.
 */
package com.zalvafen.androidexample.data.local

data class CachedMailFolder(
    val path: String,
    val displayName: String,
    val flags: Int,
)
