/*
 * Handles the folder info request that starts a mailbox load. The reply is ignored if the
 * generation or the active provider has changed since the request. The message count decides the
 * path: zero clears the list and starts IDLE directly, and any other count moves on to
 * loadMailboxUids.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import com.zalvafen.MailException
import com.zalvafen.OperationCallback
import com.zalvafen.androidexample.domain.model.EmailProvider

internal class FolderInfoCallback(
    private val generation: Int,
    private val viewModel: MailListViewModel,
    private val provider: EmailProvider,
    private val folderPath: String
) : OperationCallback {
    override fun succeeded() {
        if (generation != viewModel.requestGeneration || provider !== viewModel.sessionManager.activeProvider) {
            return
        }

        val folderInfo = viewModel.folderInfoOperation?.info()
        // A missing info counts as zero messages, which leads to the empty-folder path.
        viewModel.totalMessageCount = folderInfo?.messageCount() ?: 0
        folderInfo?.let { viewModel.updateMonitoredFolderStatus(it) }

        if (viewModel.totalMessageCount == 0) {
            viewModel.rows = emptyList()
            viewModel.mailboxUids = null
            viewModel.loadedUidCount = 0
            viewModel.isMailboxLoading = false
            viewModel.shouldScrollToTopAfterRefresh = false
            viewModel.publish()
            // 文件夹无邮件也要启动 IDLE
            viewModel.startIdleMonitoring(folderPath, generation)
            return
        }

        viewModel.loadMailboxUids(generation, provider, folderPath)
    }

    override fun failed(exception: MailException?) {
        // A stale failure is ignored as well, so an old error cannot replace the state of a newer
        // load.
        if (generation != viewModel.requestGeneration || provider !== viewModel.sessionManager.activeProvider) {
            return
        }
        viewModel.fail(exception)
    }

}
