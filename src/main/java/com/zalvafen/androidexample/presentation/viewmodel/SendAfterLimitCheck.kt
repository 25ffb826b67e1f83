/*
 * Checks size limits before sending: regular and inline attachments are checked together against
 * the config, along with the largest request's size.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import com.zalvafen.androidexample.data.business.accountsettings.TenantMailConfigModel

internal fun MailSendViewModel.sendAfterLimitCheck(mailConfig: TenantMailConfigModel, input: MailSendInput, requests: List<MailSendRequest>) {
    isPreparingAttachments = false
    val allAttachments = input.attachments + input.inlineAttachments
    // Largest raw message size among the requests, in bytes
    val maxBatchSize = requests.maxOf { it.data.size }
    // Any message returned by the check stops the send and is shown as an error; maxOf also needs
    // requests to be non-empty.
    validateMailConfigLimits(
        mailConfig,
        allAttachments,
        maxBatchSize
    )?.let { message ->
        publish(isSending = false, errorMessage = message)
        return
    }
    send(requests = requests, shouldPublishStatus = true)
}
