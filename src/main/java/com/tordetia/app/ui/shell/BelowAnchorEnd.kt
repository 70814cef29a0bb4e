/*
 * Places a popup gapPx below its anchor with their right edges lined up, then clamps it inside the
 * window margins the same way in either layout direction.
 */
package com.tordetia.app.ui.shell

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Positions a popup just below its anchor, right-aligned to the anchor's right edge, clamped on
 * screen.
 */
internal class BelowAnchorEnd(
    private val gapPx: Int,
    private val marginPx: Int,
) : PopupPositionProvider {

    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // If the popup is too wide, maxX falls back to marginPx so coerceIn still gets a valid
        // range: window 400, popup 390 and margin 8 give maxX 8.
        val maxX = (windowSize.width - popupContentSize.width - marginPx).coerceAtLeast(marginPx)
        val x = (anchorBounds.right - popupContentSize.width).coerceIn(marginPx, maxX)
        val maxY = (windowSize.height - popupContentSize.height - marginPx).coerceAtLeast(marginPx)
        // Only an upper bound applies vertically, so a tall popup slides up over its anchor.
        val y = (anchorBounds.bottom + gapPx).coerceAtMost(maxY)
        return IntOffset(x, y)
    }
}
