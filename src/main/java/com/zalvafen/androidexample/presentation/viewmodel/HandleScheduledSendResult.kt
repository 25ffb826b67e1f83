/*
 * Turns a scheduled-send API result into UI state. On success it stores the task number and drops
 * the remembered original draft. It then publishes success, adding a timed message only when the
 * mail was scheduled rather than sent at once.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.data.business.scheduledmail.ScheduledMailResponse
import com.zalvafen.androidexample.data.network.ApiResult

internal fun MailSendViewModel.handleScheduledSendResult(result: ApiResult<ScheduledMailResponse>, input: MailSendInput) {
    isPreparingAttachments = false
    // A Success whose response is neither scheduled nor sent still counts as failure.
    val success = result is ApiResult.Success && (result.data.scheduled || result.data.sent)
    if (success) {
        val response = (result as ApiResult.Success).data
        scheduledTaskNo = response.taskNo
        originalDraftData = null
        originalDraftInput = null
        publish(
            isSending = false,
            sendSucceeded = true,
            scheduledSuccessMessage = if (response.scheduled) {
                val scheduledAtMillis = input.scheduledAtMillis ?: scheduledDraftAtMillis
                // The time comes from the input's timestamp, then the draft's stored one, then the
                // server's scheduledDate text; if none is set, {time} becomes empty.
                val scheduledDate = scheduledAtMillis?.let { formatScheduledDate(it) } ?: response.scheduledDate.orEmpty()
                LanguageManager.text("mail.compose.schedule.success").replace("{time}", scheduledDate)
            } else {
                null
            }
        )
    } else {
        publish(isSending = false, errorMessage = LanguageManager.text("network_error"))
    }
}
