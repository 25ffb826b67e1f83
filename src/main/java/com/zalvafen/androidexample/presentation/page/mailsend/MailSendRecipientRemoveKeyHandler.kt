/*
 * Acts as a key listener that returns true only after it has asked for the last recipient to be
 * removed, and false for every other event, which lets the field go on handling it.
 */
package com.zalvafen.androidexample.presentation.page.mailsend

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Backspace pressed in an empty input removes the last recipient, if it may be removed.
private class MailSendRecipientRemoveKeyHandler(
    private val input: String,
    private val recipients: List<String>,
    private val isRecipientRemovable: (String) -> Boolean,
    private val onRecipientRemoved: (Int) -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val isDeleteKey = event.key == Key.Backspace
        val isKeyDown = event.type == KeyEventType.KeyDown
        // Only key-down counts, so one press does not act twice.
        val shouldRemoveRecipient = isDeleteKey && isKeyDown && input.isEmpty() && recipients.isNotEmpty()
        var isHandled = false
        if (shouldRemoveRecipient && isRecipientRemovable(recipients.last())) {
            // The index passed is always the last one, e.g. 2 for three recipients.
            onRecipientRemoved(recipients.lastIndex)
            isHandled = true
        }
        return isHandled
    }
}
