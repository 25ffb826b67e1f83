/*
 * Resumes sending once the tenant mail-config lookup finishes. It clears the checking flag and
 * sends even when the lookup failed, passing a null config in that case, without enforcing the
 * existing external rule.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import com.zalvafen.androidexample.data.business.accountsettings.TenantMailConfigModel
import com.zalvafen.androidexample.data.network.ApiResult

internal fun MailSendViewModel.sendAfterConfigCheck(input: MailSendInput, replyForwardContext: MailReplyForwardContext?, result: ApiResult<TenantMailConfigModel>) {
    isCheckingMailConfig = false
    sendWithMailConfig(
        input = input,
        replyForwardContext = replyForwardContext,
        mailConfig = (result as? ApiResult.Success)?.data,
        enforceExistingExternalRule = false
    )
}
