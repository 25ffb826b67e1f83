package com.zalvafen.androidexample.presentation.activity

import android.app.Activity
import android.content.Intent
import com.zalvafen.androidexample.presentation.viewmodel.MailDetailUiState

private fun showMailDetailDeletedResult(
    state: MailDetailUiState,
    activity: MailDetailActivity,
) {
    // Reports the deletion with a true flag plus the uid, replacing any prior result.
    state.deletedMessageUid?.let { uid ->
        activity.setResult(
            Activity.RESULT_OK,
            Intent()
                .putExtra("message_deleted", true)
                .putExtra("message_deleted_uid", uid),
        )
    }
}
