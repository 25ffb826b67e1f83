/*
 * Saves raw draft bytes through MailDraftManager and handles the outcome in its callback. The
 * callback keeps any returned uid for the next save and records the saved input key on success. It
 * then either logs an auto-save quietly or publishes a manual save's result. A save that
 * MailDraftManager refuses to start is reported separately after the call.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import android.util.Log
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.data.mailcore.FailedMailManager
import com.zalvafen.androidexample.data.mailcore.MailDraftManager

internal fun MailSendViewModel.saveDraftData(rawMessageBytes: ByteArray, isAutoSave: Boolean, inputKey: Int) {
    val started = MailDraftManager.save(
        rawMessageBytes,
        savedDraftUid
    ) { result ->
        isPreparingAttachments = false
        // The uid is kept even on failure and is passed as savedDraftUid to the next save; a null
        // uid leaves the old value.
        result.uid?.let { uid -> savedDraftUid = uid }
        if (result.success) {
            // Only a successful save updates the key, whether it was an auto-save or a manual one.
            lastAutoSavedInputKey = inputKey
        }
        if (isAutoSave) {
            if (!result.success) {
                Log.w("MailSendStatus", "自动保存草稿失败: ${result.errorMessage}")
            }
            publish(isPreparingAttachments = false)
            return@save
        }
        publish(
            isPreparingAttachments = false,
            draftSaved = result.success,
            draftSaveError = if (result.success) {
                null
            } else {
                result.errorMessage
            }
        )
        if (result.success) {
            // After a successful manual save, any failed-mail entry in the current UI state is
            // deleted.
            mutableUiState.value?.failedMailId?.let(FailedMailManager::delete)
        }
    }
    // When save returns false, this path clears the flag; a manual save reports "IMAP" as the
    // error detail.
    if (!started) {
        isPreparingAttachments = false
        if (isAutoSave) {
            Log.w("MailSendStatus", "自动保存草稿未启动: IMAP 保存操作正在执行")
            publish(isPreparingAttachments = false)
        } else {
            publish(
                isPreparingAttachments = false,
                draftSaveError = LanguageManager.text("mail.compose.draft.save_failed").replace("{error}", "IMAP")
            )
        }
    }
}
