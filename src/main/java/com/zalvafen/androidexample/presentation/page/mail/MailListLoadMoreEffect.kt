/*
 * Decides, from the last visible row index and a scrolling flag, whether to ask the view model for
 * the next page of messages. The wrapper function below puts a single state snapshot into a fresh
 * state holder and runs the check once.
 */
package com.zalvafen.androidexample.presentation.page.mail

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf

import com.zalvafen.androidexample.presentation.viewmodel.MailListUiState
import com.zalvafen.androidexample.presentation.viewmodel.MailListViewModel

internal class MailListLoadMoreEffect(
    private val mailListViewModel: MailListViewModel,
    private val currentState: State<MailListUiState>
) : suspend (Pair<Int, Boolean>) -> Unit {
    override suspend fun invoke(scrollSnapshot: Pair<Int, Boolean>) {
        // The state is read on each call, so the check uses the latest row count and flags.
        val rowCount = currentState.value.rows.size
        // For example, with 20 rows a load fires only if index 19 or later is visible, scrolling
        // is true, more pages exist and no load is running.
        if (rowCount > 0 &&
            scrollSnapshot.first >= rowCount - 1 &&
            scrollSnapshot.second &&
            currentState.value.canLoadMore &&
            !currentState.value.isLoadingMore
        ) {
            mailListViewModel.loadMoreMessages()
        }
    }
}

/**
 * Asks for the next page once the last row is visible during a scroll; see [MailListLoadMoreEffect].
 */
internal suspend fun loadMoreIfNeeded(
    mailListViewModel: MailListViewModel,
    state: MailListUiState,
    lastVisibleIndex: Int,
    isScrolling: Boolean
) = MailListLoadMoreEffect(mailListViewModel, mutableStateOf(state)).invoke(lastVisibleIndex to isScrolling)
