package com.zalvafen.androidexample.presentation.viewmodel

import com.zalvafen.IMAPMessage

/**
 * 메일 목록의 단일 행 UI 모델입니다. List<MailListRow> 컬렉션으로 관리됩니다.
 */
data class MailListRow(
    val message: IMAPMessage,
    val preview: String = "",
    val attachments: List<String> = emptyList(),
    val folderPath: String = "INBOX",
    /** 예약 발송 메일의 예정 발송 시각 (epoch ms). 예약 메일이 아니면 null */
    val scheduledAtMillis: Long? = null,
    /** 본문이 수신되었는지 여부. */
    val hasBody: Boolean = false,
    var selected: Boolean = false,
    var isOperation: Boolean = false // 작업 진행 중 여부
)
