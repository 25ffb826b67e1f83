/*
 * Recalls one message through the recall repository. On success it moves the message to trash; on
 * failure it reports an error through the view model.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.data.business.BusinessComponent
import com.zalvafen.androidexample.data.network.ApiResult

internal class MailDetailViewModelRecallSelectedMail(
    private val folderPath: String,
    private val messageUid: Long,
    private val viewModel: MailDetailViewModel
) {
    /**
     * 撤回邮件，成功后移入垃圾箱，失败时发布错误提示。
     */
    suspend fun run() {
            when (val result = BusinessComponent.mailRecallRepository.recall(folderPath, messageUid)) {
                is ApiResult.Success -> {
                    // On success the message is moved to trash with the same UID and folder path
                    // that were used for the recall.
                    viewModel.moveSelectedMailToTrash(messageUid, folderPath)
                }
                is ApiResult.Failure -> {
                    // The in-progress flag is cleared only on failure, before the error is
                    // published.
                    viewModel.recallInProgress = false
                    // A blank message in the failure result falls back to the localized
                    // delete-failure text.
                    viewModel.publish(errorMessage = result.message.ifBlank {
                        LanguageManager.text("mail.detail.delete_failed")
                    })
                }
            }
    }
}
