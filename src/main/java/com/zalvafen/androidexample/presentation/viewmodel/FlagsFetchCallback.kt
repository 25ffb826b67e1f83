/*
 * Applies the results of a second, flags-only fetch to messages that a page fetch already loaded.
 * Flags are copied only while the generation still matches requestGeneration. Success and failure
 * end the same way: the operation is released and completeFetchedMessages runs with the unchanged
 * list.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import com.zalvafen.IMAPFetchMessagesOperation
import com.zalvafen.IMAPMessage
import com.zalvafen.MailException
import com.zalvafen.OperationCallback

internal class FlagsFetchCallback(
    private val generation: Int,
    private val viewModel: MailListViewModel,
    private val operation: IMAPFetchMessagesOperation,
    private val messages: List<IMAPMessage>,
    private val append: Boolean
) : OperationCallback {
    override fun succeeded() {
        if (generation == viewModel.requestGeneration) {
            // Results are indexed by uid, so a message with no match keeps its current flags, and
            // a null result gives an empty map.
            val flaggedMessages = operation.messages().orEmpty().associateBy { it.uid() }
            messages.forEach { message ->
                flaggedMessages[message.uid()]?.let { flaggedMessage ->
                    message.setFlags(flaggedMessage.flags())
                    message.setOriginalFlags(flaggedMessage.originalFlags())
                    message.setCustomFlags(flaggedMessage.customFlags())
                }
            }
        }
        // Cleared only if it still points to this operation, so a newer flags fetch is not
        // dropped.
        if (viewModel.flagsOperation === operation) viewModel.flagsOperation = null
        viewModel.completeFetchedMessages(messages, append, generation)
    }

    override fun failed(exception: MailException?) {
        if (viewModel.flagsOperation === operation) viewModel.flagsOperation = null
        viewModel.completeFetchedMessages(messages, append, generation)
    }

}
