/*
 * Handles a tap on a mail row. In selection mode it toggles the row's selected flag, bumps a
 * revision counter and reports the change. Otherwise it makes the row the selected message in the
 * view model, then either calls back to show it in a detail pane or launches the detail activity.
 */
package com.zalvafen.androidexample.presentation.page.mail

import android.content.Context
import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableIntState

import com.zalvafen.androidexample.presentation.activity.MailDetailActivity
import com.zalvafen.androidexample.presentation.viewmodel.MailListRow
import com.zalvafen.androidexample.presentation.viewmodel.MailListViewModel

internal class MailListRowClick(
    private val selectionMode: Boolean,
    private val row: MailListRow,
    private val onSelectionStateChanged: () -> Unit,
    private val mailListViewModel: MailListViewModel,
    private val openInDetailPane: Boolean,
    private val onMessageSelected: () -> Unit,
    private val detailLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val context: Context,
    private val selectionRevision: MutableIntState
) : () -> Unit {
    override fun invoke() = handleClick()

    private fun handleClick() {
        if (selectionMode) {
            row.selected = !row.selected
            // The counter only ever grows, say from 3 to 4, so each toggle leaves a new revision
            // value even if the row ends up back in its earlier state.
            selectionRevision.intValue = selectionRevision.intValue + 1
            onSelectionStateChanged()
        } else {
            // Selection happens before either route, so the message is set whichever way it is
            // shown.
            mailListViewModel.selectMessage(row)
            if (openInDetailPane) {
                onMessageSelected()
            } else {
                detailLauncher.launch(
                    Intent(context, MailDetailActivity::class.java)
                )
            }
        }
    }
}
