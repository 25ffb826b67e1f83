/*
 * Handles one page of messages fetched by uid while a mailbox loads, then passes the page to
 * fetchFlagsAndComplete for the flag pass. Stale generations are ignored on both success and
 * failure.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import com.zalvafen.IMAPFetchMessagesOperation
import com.zalvafen.MailException
import com.zalvafen.OperationCallback

internal class UidPageFetchCallback(
    private val generation: Int,
    private val viewModel: MailListViewModel,
    private val requestedCount: Int,
    private val operation: IMAPFetchMessagesOperation,
    private val folderPath: String,
    private val append: Boolean
) : OperationCallback {
    override fun succeeded() {
        if (generation != viewModel.requestGeneration) return
        // Capped at the total: with 95 loaded, 50 requested and 120 in total, the count becomes
        // 120, not 145.
        viewModel.loadedUidCount =
            (viewModel.loadedUidCount + requestedCount).coerceAtMost(viewModel.totalMessageCount)
        // Sorted so the newest uids come first.
        val fetchedMessages = operation.messages().orEmpty()
            .sortedByDescending { it.uid() }
        viewModel.fetchFlagsAndComplete(folderPath, fetchedMessages, append, generation)
    }

    override fun failed(exception: MailException?) {
        if (generation == viewModel.requestGeneration) viewModel.fail(exception)
    }

}
