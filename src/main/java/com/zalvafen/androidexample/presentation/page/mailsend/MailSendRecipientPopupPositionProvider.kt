/*
 * Computes where a popup sits from the recipient field bounds given at construction, not from the
 * anchor bounds the popup framework supplies; layout direction plays no part.
 */
package com.zalvafen.androidexample.presentation.page.mailsend

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

private class MailSendRecipientPopupPositionProvider(
    private val fieldBounds: IntRect,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // Flooring at zero keeps the coerceIn range valid when the popup is wider than the window;
        // window 1080 and popup 300 give maxX 780, so a field at left 900 puts the popup at 780.
        val maxX = (windowSize.width - popupContentSize.width).coerceAtLeast(0)
        val popupX = fieldBounds.left.coerceIn(0, maxX)
        // Show below the field when it fits in the window, otherwise above it.
        val popupY = if (fieldBounds.bottom + popupContentSize.height <= windowSize.height) {
            fieldBounds.bottom
        } else {
            (fieldBounds.top - popupContentSize.height).coerceAtLeast(0)
        }
        return IntOffset(
            x = popupX,
            y = popupY,
        )
    }
}
