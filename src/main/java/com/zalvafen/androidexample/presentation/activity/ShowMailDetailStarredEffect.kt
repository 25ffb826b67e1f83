package com.zalvafen.androidexample.presentation.activity

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.presentation.viewmodel.MailDetailUiState

private fun showMailDetailStarredEffect(
    state: MailDetailUiState,
    activity: MailDetailActivity,
) {
    val uid = state.starredMessageUid
    val isStarred = state.isStarred
    // Both fields must be non-null. A uid without a known star state reports nothing.
    if (uid != null && isStarred != null) {
        Toast.makeText(
            activity,
            LanguageManager.text(
                if (isStarred) {
                    "mail.detail.star_success"
                } else {
                    "mail.detail.unstar_success"
                },
            ),
            Toast.LENGTH_SHORT,
        ).show()
        // setResult replaces any earlier result, so only the last effect's extras reach the
        // caller.
        activity.setResult(
            Activity.RESULT_OK,
            Intent()
                .putExtra("message_starred_uid", uid)
                .putExtra("message_starred", isStarred),
        )
    }
}
