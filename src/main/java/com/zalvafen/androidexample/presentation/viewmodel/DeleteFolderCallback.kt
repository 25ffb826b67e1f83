/*
 * Handles the result of deleting one folder's group of messages during a delete that spans several
 * folders. When a permanent delete succeeds, it first runs an expunge on that folder through the
 * mail list session. The expunge result is not checked: finishDeleteGroup runs whether the expunge
 * succeeds, fails or was never created. finishDeleteGroup removes the group's rows from the cache
 * and passes the shared folders iterator back to deleteMessagesInFolders for the next group. A
 * failed delete publishes an error and reports false, so the remaining groups in the iterator are
 * not processed.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import com.zalvafen.MailException
import com.zalvafen.OperationCallback
import com.zalvafen.androidexample.common.LanguageManager

internal class DeleteFolderCallback(
    private val permanent: Boolean,
    private val viewModel: MailListViewModel,
    private val folderPath: String,
    private val rows: List<MailListRow>,
    private val folders: Iterator<Map.Entry<String, List<MailListRow>>>,
    private val onCompleted: (Boolean) -> Unit
) : OperationCallback {
    override fun succeeded() {
        if (permanent) {
            // The operation is read back into a local variable because a mutable property cannot
            // be smart-cast after the null check.
            viewModel.expungeOperation = viewModel.sessionManager.mailListImapSession
                .expungeOperation(folderPath)
            val operation = viewModel.expungeOperation
            if (operation != null) {
                operation.start(object : OperationCallback {
                    override fun succeeded() {
                        viewModel.finishDeleteGroup(
                            rows,
                            folders,
                            onCompleted,
                            folderPath
                        )
                    }

                    // An expunge failure is not reported, because the delete itself already
                    // succeeded, so the group still finishes and the next folder follows.
                    override fun failed(exception: MailException?) {
                        viewModel.finishDeleteGroup(
                            rows,
                            folders,
                            onCompleted,
                            folderPath
                        )
                    }
                })
            } else {
                viewModel.finishDeleteGroup(
                    rows,
                    folders,
                    onCompleted,
                    folderPath
                )
            }
        } else {
            viewModel.finishDeleteGroup(
                rows,
                folders,
                onCompleted,
                folderPath
            )
        }
    }

    override fun failed(exception: MailException?) {
        // Falls back to localized text when either the exception or its message is null.
        viewModel.publish(exception?.message ?: LanguageManager.text("mail.detail.delete_failed"))
        onCompleted(false)
    }

}

internal fun MailListViewModel.finishDeleteGroup(
    rows: List<MailListRow>,
    groups: Iterator<Map.Entry<String, List<MailListRow>>>,
    onCompleted: (Boolean) -> Unit,
    folderPath: String
) {
    // Cache entries are keyed by account, folder and uid, so each row is removed only from this
    // folder's cache.
    rows.forEach { row -> cacheStore.delete(cacheAccountKey(), folderPath, row.message.uid()) }
    deleteMessagesInFolders(groups, onCompleted)
}
