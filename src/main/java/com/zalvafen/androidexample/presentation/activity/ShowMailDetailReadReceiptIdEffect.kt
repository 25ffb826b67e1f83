package com.zalvafen.androidexample.presentation.activity

import android.app.Activity
import android.content.Intent
import com.zalvafen.androidexample.presentation.viewmodel.MailDetailUiState

private fun showMailDetailReadReceiptIdEffect(
    state: MailDetailUiState,
    activity: MailDetailActivity,
) {
    // The result Intent holds only the receipt id. Any previously set extras are dropped.
    state.readReceiptReceivedMessageId?.let { receivedMessageId ->
        activity.setResult(
            Activity.RESULT_OK,
            Intent().putExtra("message_read_receipt_id", receivedMessageId),
        )
    }
}
