/*
 * Reports whether a mail was sent or scheduled, with its task and draft identifiers.
 */
package com.zalvafen.androidexample.data.business.scheduledmail

data class ScheduledMailResponse(
    val sent: Boolean = false,
    val scheduled: Boolean = false,

    val taskNo: String? = null,
    val draftUid: Int = 0,
    val scheduledDate: String? = null,
)
