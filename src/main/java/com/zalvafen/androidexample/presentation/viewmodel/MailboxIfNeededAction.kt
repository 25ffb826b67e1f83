/*
 * A zero-argument action that starts the view model's mailbox load each time it is invoked.
 */
package com.zalvafen.androidexample.presentation.viewmodel

internal class MailboxIfNeededAction(
    private val viewModel: MailListViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.loadMailbox()
    }
}
