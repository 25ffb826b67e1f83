package com.zalvafen.androidexample.presentation.activity

import android.app.Activity
import android.content.Intent
import com.zalvafen.androidexample.presentation.viewmodel.MailDetailUiState

internal fun MailDetailStarredResultEffect(state: MailDetailUiState, activity: MailDetailActivity) {
    val messageUid = state.starredMessageUid
    val isStarred = state.isStarred
    // Sets the result only when uid and starred state are both known; a later setResult call
    // replaces this whole Intent.
    if (messageUid != null && isStarred != null) {
        activity.setResult(
            Activity.RESULT_OK,
            Intent()
                .putExtra("message_starred_uid", messageUid.toLong())
                .putExtra("message_starred", isStarred)
        )
    }
}
