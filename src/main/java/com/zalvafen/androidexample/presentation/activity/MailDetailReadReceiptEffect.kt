package com.zalvafen.androidexample.presentation.activity

import com.zalvafen.androidexample.presentation.viewmodel.MailDetailUiState

internal fun MailDetailReadReceiptEffect(state: MailDetailUiState, activity: MailDetailActivity) {
    val messageId = state.readReceiptReceivedMessageId
    if (messageId != null) {
        activity.listViewModel.updateReadReceiptMessage(messageId)
        // Marked handled after the list update; while the id stays set, every call repeats that
        // update.
        activity.viewModel.onReadReceiptReceivedHandled()
    }
}
