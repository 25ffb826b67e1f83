package com.zalvafen.androidexample.presentation.activity

import android.widget.Toast
import com.zalvafen.androidexample.presentation.viewmodel.MailDetailUiState

private fun showMailDetailReadErrorEffect(
    state: MailDetailUiState,
    activity: MailDetailActivity,
) {
    state.readErrorMessage?.let { message ->
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        // Cleared after the toast, so the message shows once.
        activity.viewModel.onReadErrorHandled()
    }
}
