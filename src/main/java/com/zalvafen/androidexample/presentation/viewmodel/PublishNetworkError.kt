/*
 * Ends sending after a network error by clearing the attachment-preparing flag, then publishing
 * the localized error text.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import com.zalvafen.androidexample.common.LanguageManager

internal suspend fun MailSendViewModel.publishNetworkError() {
    isPreparingAttachments = false
    publish(isSending = false, errorMessage = LanguageManager.text("network_error"))
}
