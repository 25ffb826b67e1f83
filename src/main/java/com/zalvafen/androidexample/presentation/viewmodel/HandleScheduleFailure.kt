/*
 * Clears the preparing and sending flags after a failed schedule and shows the generic network
 * error.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import com.zalvafen.androidexample.common.LanguageManager

internal fun MailSendViewModel.handleScheduleFailure() {
    isPreparingAttachments = false
    publish(isSending = false, errorMessage = LanguageManager.text("network_error"))
}
