package com.zalvafen.androidexample.presentation.activity

import android.app.Activity
import android.content.Intent
import com.zalvafen.androidexample.presentation.viewmodel.MailDetailUiState

internal fun MailDetailReadResultEffect(state: MailDetailUiState, activity: MailDetailActivity) {
    val messageUid = state.readMessageUid
    val isRead = state.isRead
    // Same rule as the starred result. Both build a fresh Intent, so whichever runs last decides
    // the result.
    if (messageUid != null && isRead != null) {
        activity.setResult(
            Activity.RESULT_OK,
            Intent()
                .putExtra("message_read_uid", messageUid.toLong())
                .putExtra("message_read", isRead)
        )
    }
}
