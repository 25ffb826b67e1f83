package com.zalvafen.androidexample.presentation.activity

import android.app.Activity
import android.content.Intent
import com.zalvafen.androidexample.presentation.viewmodel.MailDetailUiState

private fun showMailDetailMovedResult(
    state: MailDetailUiState,
    activity: MailDetailActivity,
) {
    // A moved message is reported with the deleted extras, so the caller treats it as removed.
    state.movedMessageUid?.let { uid ->
        activity.setResult(
            Activity.RESULT_OK,
            Intent()
                .putExtra("message_deleted", true)
                .putExtra("message_deleted_uid", uid),
        )
    }
}
