/*
 * Computes the pixel offset for the contact more-menu popup; layoutDirection is ignored, so
 * right-to-left layouts place it the same way.
 */
package com.zalvafen.androidexample.presentation.page.contacts

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

// Places the popup right-aligned below the anchor, clamped inside the window.
internal class ContactMoreMenuPositionProvider(
    private val verticalMarginPx: Int
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize
    ): IntOffset {
        // maxOf keeps the range valid when the popup is wider than the window, pinning x to 0;
        // e.g. anchor right 300, width 200, window 360 gives x = 100.
        val x = (anchorBounds.right - popupContentSize.width)
            .coerceIn(0, maxOf(windowSize.width - popupContentSize.width, 0))
        // If the popup would run past the bottom, y is pulled up to windowHeight minus popupHeight
        // and may cover the anchor.
        val y = (anchorBounds.bottom + verticalMarginPx)
            .coerceIn(0, maxOf(windowSize.height - popupContentSize.height, 0))
        return IntOffset(x, y)
    }
}
