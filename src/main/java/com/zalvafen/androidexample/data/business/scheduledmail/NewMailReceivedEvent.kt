/*
 * Pairs a raw string payload with an optional user id.
 */
package com.zalvafen.androidexample.data.business.scheduledmail

data class NewMailReceivedEvent(
    val userId: Long? = null,
    val payload: String,
)
