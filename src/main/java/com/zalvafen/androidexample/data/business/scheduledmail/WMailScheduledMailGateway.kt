package com.zalvafen.androidexample.data.business.scheduledmail

import com.zalvafen.androidexample.data.network.ApiResult

interface WMailScheduledMailGateway {
    /**
     * POST `rest/wmail/v1/scheduledmail/mail/send` 发送定时邮件。
     * Send a scheduled outbound mail via remote API.
     */
    suspend fun send(request: ScheduledMailRequest): ApiResult<ScheduledMailResponse>
}
