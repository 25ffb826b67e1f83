package com.zalvafen.androidexample.presentation.page.mailsend

/**
 * 发送选项：已读回执（readReceipt）、单独发送（separateSend）、定时发送（schedule）。
 *
 * scheduledAtMillis：定时发送的目标时刻（毫秒时间戳），仅 schedule=true 时生效；null 表示用户没选过。
 */
data class MailSendSendOptions(
    val readReceipt: Boolean = false,
    val separateSend: Boolean = false,
    val schedule: Boolean = false,
    val scheduledAtMillis: Long? = null,
)
