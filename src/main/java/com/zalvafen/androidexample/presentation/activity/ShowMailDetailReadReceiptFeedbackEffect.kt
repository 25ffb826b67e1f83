package com.zalvafen.androidexample.presentation.activity

import android.widget.Toast
import com.zalvafen.androidexample.presentation.viewmodel.MailDetailUiState

private fun showMailDetailReadReceiptFeedbackEffect(
    state: MailDetailUiState,
    activity: MailDetailActivity,
) {
    state.readReceiptFeedback?.let { feedback ->
        Toast.makeText(activity, feedback, Toast.LENGTH_SHORT).show()
        // Cleared right after showing, so the same feedback is not toasted twice.
        activity.viewModel.onReadReceiptFeedbackHandled()
    }
}
