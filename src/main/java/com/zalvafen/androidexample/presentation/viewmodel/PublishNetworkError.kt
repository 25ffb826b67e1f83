package com.zalvafen.androidexample.presentation.viewmodel

import com.zalvafen.androidexample.common.LanguageManager

/**
 * Clears attachment preparation and sending together, so the network error ends both states.
 */
internal suspend fun MailSendViewModel.publishNetworkError() {
    isPreparingAttachments = false
    publish(false, netErrorText = LanguageManager.text("network_error"), isSending = false)
}
