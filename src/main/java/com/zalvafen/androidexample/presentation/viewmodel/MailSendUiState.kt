/*
 * Immutable snapshot of the mail-send screen's state. It holds progress flags for sending,
 * mail-config checks and attachment preparation, along with send and draft results, input errors,
 * edit data and the signature list. Every field has a default, so the no-argument instance is an
 * idle state with nothing loaded.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import com.zalvafen.androidexample.data.business.accountsettings.TenantSignatureItemModel

/**
 * Nullable fields use null to mean absent, so a copy that sets one to null clears that message,
 * error or edit value.
 */
data class MailSendUiState(
    val isSending: Boolean = false,
    val isCheckingMailConfig: Boolean = false,
    val isPreparingAttachments: Boolean = false,
    val sendSucceeded: Boolean = false,
    val errorMessage: String? = null,
    val providerName: String = "",
    val senderAddress: String = "",
    val inputError: MailSendInputError? = null,
    val scheduledSuccessMessage: String? = null,
    /** ドラフト保存が完了したかどうか */
    val draftSaved: Boolean = false,
    /** ドラフト保存失敗時のエラーメッセージ */
    val draftSaveError: String? = null,
    /** 編集対象メッセージの UID */
    val editMessageUid: Long? = null,
    /** 編集時の入力内容 */
    val editInput: MailSendEditInput? = null,
    /** 失敗したメールの ID */
    val failedMailId: String? = null,
    /** 利用可能な署名一覧 */
    val signatures: List<TenantSignatureItemModel> = emptyList(),
    /** 署名一覧の読み込み中フラグ */
    val isLoadingSignatures: Boolean = false,
    /** 署名一覧の取得失敗フラグ */
    val signatureLoadError: Boolean = false
)
