package com.zalvafen.androidexample.domain.model

// Update types
object ConfigUpdateType {
    /**
     * These are plain Int codes: a received number outside 0 to 2 matches none of them.
     */
    const val NONE = 0        // No update required
    const val OPTIONAL = 1    // Optional update
    const val FORCE = 2       // Force update
}
