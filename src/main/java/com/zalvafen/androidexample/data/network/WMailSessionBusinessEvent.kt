/*
 * Immutable event data: a code, a message key and a logout flag.
 */
package com.zalvafen.androidexample.data.network

data class WMailSessionBusinessEvent(
    val code: Int,
    val messageKey: String,
    val forcesLogout: Boolean,
)
