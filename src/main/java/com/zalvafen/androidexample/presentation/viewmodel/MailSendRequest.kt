/*
 * Pairs a provider and sender with recipients and raw message bytes; generated equality compares
 * the ByteArray by reference, not by content.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import com.zalvafen.Address
import com.zalvafen.androidexample.domain.model.EmailProvider

data class MailSendRequest(
    val provider: EmailProvider,
    val from: Address,
    val recipients: List<Address>,
    val data: ByteArray,
    val saveToSent: Boolean = true
)
