package com.zalvafen.androidexample.presentation.activity

import android.app.Activity
import android.content.Intent
import com.zalvafen.androidexample.presentation.viewmodel.MailDetailUiState

private fun showMailDetailReadEffect(
    state: MailDetailUiState,
    activity: MailDetailActivity,
) {
    val uid = state.readMessageUid
    val isRead = state.isRead
    // Both the uid and the read state are required before reporting back.
    if (uid != null && isRead != null) {
        // This overwrites any result set earlier, such as a starred result.
        activity.setResult(
            Activity.RESULT_OK,
            Intent()
                .putExtra("message_read_uid", uid)
                .putExtra("message_read", isRead),
        )
    }
}
