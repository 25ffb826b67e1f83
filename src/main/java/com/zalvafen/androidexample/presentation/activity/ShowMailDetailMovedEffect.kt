package com.zalvafen.androidexample.presentation.activity

import com.zalvafen.androidexample.presentation.viewmodel.MailDetailUiState

private fun showMailDetailMovedEffect(
    state: MailDetailUiState,
    activity: MailDetailActivity,
) {
    // A move leaves the screen through the same path as a delete.
    state.movedMessageUid?.let { movedUid ->
        activity.finishAfterMessageDeleted(movedUid)
        activity.viewModel.onMoveHandled()
    }
}
