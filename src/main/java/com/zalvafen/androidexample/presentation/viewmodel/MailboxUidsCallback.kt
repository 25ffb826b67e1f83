/*
 * Handles the UID search for one folder. It stores the found UIDs and resets the paging counters.
 * An empty folder gets an empty list and idle monitoring right away. Otherwise the first page of
 * messages is fetched. Both callbacks ignore results from an old generation or from a provider
 * that is no longer active.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import com.zalvafen.IMAPSearchOperation
import com.zalvafen.IndexSet
import com.zalvafen.MailException
import com.zalvafen.OperationCallback
import com.zalvafen.androidexample.domain.model.EmailProvider

/**
 * IMAP 邮箱 UID 搜索回调。
 */
class MailboxUidsCallback(
    private val generation: Int,
    private val viewModel: MailListViewModel,
    private val provider: EmailProvider,
    private val searchOperation: IMAPSearchOperation,
    private val folderPath: String
) : OperationCallback {
    override fun succeeded() {
        // The provider check also discards results that arrive after the user switches accounts.
        if (generation != viewModel.requestGeneration || provider != viewModel.sessionManager.activeProvider) {
            return
        }
        val uids = searchOperation.uids()
        // A missing UID set is reported as a failure with no exception.
        if (uids == null) {
            viewModel.fail(null)
            return
        }
        // A fresh IndexSet is filled from the result and becomes the source for later page
        // fetches.
        viewModel.mailboxUids = IndexSet.indexSet().apply { addIndexSet(uids) }
        viewModel.totalMessageCount = uids.count()
        viewModel.loadedUidCount = 0
        // With no messages, no page is fetched. Loading ends and idle monitoring starts directly
        // on this folder.
        if (viewModel.totalMessageCount == 0) {
            viewModel.rows = emptyList()
            viewModel.isMailboxLoading = false
            viewModel.shouldScrollToTopAfterRefresh = false
            viewModel.publish()
            viewModel.startIdleMonitoring(folderPath, generation)
            return
        }
        val mailboxUids = viewModel.mailboxUids ?: return
        // append = false, so the first page replaces the rows instead of being added to them.
        viewModel.fetchMailboxUidPage(generation, folderPath, mailboxUids, append = false)
    }

    override fun failed(error: MailException?) {
        if (generation != viewModel.requestGeneration || provider != viewModel.sessionManager.activeProvider) {
            return
        }
        viewModel.fail(error)
    }
}
