/*
 * Tells where a loaded config came from: network, cache, or nowhere.
 */
package com.zalvafen.androidexample.data.repository

enum class ConfigSource {
    NETWORK,
    CACHE,
    NONE
}
