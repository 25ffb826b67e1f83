/*
 * Handles a failed draft build: it always clears the attachment-preparation flag, but an auto-save
 * only logs a warning.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import android.util.Log
import com.zalvafen.androidexample.common.LanguageManager

internal fun MailSendViewModel.handleSaveDraftFailure(isAutoSave: Boolean, throwable: Throwable) {
    isPreparingAttachments = false
    if (isAutoSave) {
        Log.w("MailSendStatus", "自动保存草稿构建失败", throwable)
        publish(isPreparingAttachments = false)
    } else {
        // A manual save publishes the localized save-failed text with the throwable's message, or
        // an empty one, in place of {error}.
        publish(
            isPreparingAttachments = false,
            draftSaveError = LanguageManager.text("mail.compose.draft.save_failed")
                .replace("{error}", throwable.message.orEmpty())
        )
    }
}
