/*
 * Holds the integer code used for the Android client type.
 */
package com.zalvafen.androidexample.domain.model

object ConfigClientType {
    const val ANDROID = 1
}
