package com.zalvafen.androidexample.presentation.activity

import android.widget.Toast
import com.zalvafen.androidexample.presentation.viewmodel.MailDetailUiState

internal fun MailDetailReadErrorEffect(state: MailDetailUiState, activity: MailDetailActivity) {
    val error = state.readErrorMessage
    if (error != null) {
        Toast.makeText(activity, error, Toast.LENGTH_LONG).show()
        // While the error stays set, every call shows another toast, hence the handled report.
        activity.viewModel.onReadErrorHandled()
    }
}
