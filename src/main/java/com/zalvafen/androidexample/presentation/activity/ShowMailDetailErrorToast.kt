package com.zalvafen.androidexample.presentation.activity

import android.widget.Toast
import com.zalvafen.androidexample.presentation.viewmodel.MailDetailUiState

private fun showMailDetailErrorToast(
    state: MailDetailUiState,
    activity: MailDetailActivity,
) {
    // Shown whenever errorMessage is non-null; nothing here clears it.
    state.errorMessage?.let { message ->
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }
}
