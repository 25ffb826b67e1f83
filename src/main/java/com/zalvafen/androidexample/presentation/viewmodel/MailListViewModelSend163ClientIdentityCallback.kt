/*
 * Continues folder loading once an identity operation finishes. Success and failure both call
 * loadFolderInfo with the captured generation, provider and target path, so a failed operation
 * does not stop loading. Each path first drops the result if requestGeneration has moved on or the
 * active provider has changed.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import com.zalvafen.MailException
import com.zalvafen.OperationCallback
import com.zalvafen.androidexample.domain.model.EmailProvider

class MailListViewModelSend163ClientIdentityCallback(
    private val generation: Int,
    private val viewModel: MailListViewModel,
    private val provider: EmailProvider?,
    private val targetPath: String
) : OperationCallback {
    override fun succeeded() {
        if (generation != viewModel.requestGeneration || provider != viewModel.sessionManager.activeProvider) {
            return
        }
        viewModel.loadFolderInfo(generation, provider, targetPath)
    }

    override fun failed(exception: MailException?) {
        if (generation != viewModel.requestGeneration || provider != viewModel.sessionManager.activeProvider) {
            return
        }
        viewModel.loadFolderInfo(generation, provider, targetPath)
    }
}
