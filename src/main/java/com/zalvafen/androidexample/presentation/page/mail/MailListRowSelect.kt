/*
 * Selects a row, turning on selection mode first when it is off. It then bumps the revision
 * counter and reports the change.
 */
package com.zalvafen.androidexample.presentation.page.mail

import androidx.compose.runtime.MutableIntState

import com.zalvafen.androidexample.presentation.viewmodel.MailListRow

internal class MailListRowSelect(
    private val selectionMode: Boolean,
    private val onSelectionModeChanged: (Boolean) -> Unit,
    private val row: MailListRow,
    private val onSelectionStateChanged: () -> Unit,
    private val selectionRevision: MutableIntState
) : () -> Unit {
    override fun invoke() = handleSelect()

    private fun handleSelect() {
        if (!selectionMode) {
            onSelectionModeChanged(true)
        }
        // Unlike a click, this sets the flag to true, so repeating it never deselects the row.
        row.selected = true
        selectionRevision.intValue = selectionRevision.intValue + 1
        onSelectionStateChanged()
    }
}
