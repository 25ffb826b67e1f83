/*
 * Tallies the requested, updated and failed resource counts as one immutable value.
 */
package com.zalvafen.androidexample.data.config

data class ResourceSyncResult(
    val requestedCount: Int,
    val updatedCount: Int,
    val failedCount: Int
)
