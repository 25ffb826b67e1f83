package com.zalvafen.androidexample.presentation.activity

import android.widget.Toast
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.presentation.viewmodel.MailDetailUiState

private fun showMailDetailDeletionEffect(
    state: MailDetailUiState,
    activity: MailDetailActivity,
) {
    // Only a deleted uid triggers this. The recall toast is shown only when recallMessageUid is
    // also set.
    state.deletedMessageUid?.let { deletedUid ->
        if (state.recallMessageUid != null) {
            Toast.makeText(activity, LanguageManager.text("mail.detail.recall_success"), Toast.LENGTH_SHORT).show()
        }
        activity.finishAfterMessageDeleted(deletedUid)
        // Called after finishing, so the one-shot deletion effect is consumed.
        activity.viewModel.onDeletionHandled()
    }
}
