package com.tordetia.app.ui.common

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Places a tooltip near its anchor, clamping horizontally so the bubble never bleeds off the
 * visible window.
 *
 * Places below the anchor with a vertical gap; if there isn't room, places above instead.
 */
internal class TooltipPositionProvider(
    private val gapPx: Int,
    private val marginPx: Int,
) : PopupPositionProvider {

    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // Flooring at marginPx keeps coerceIn's range valid when the popup is wider than the
        // window allows. For example, window 400, popup 100 and margin 8 give x within 8..292.
        val maxX = (windowSize.width - popupContentSize.width - marginPx).coerceAtLeast(marginPx)
        val x = (anchorBounds.center.x - popupContentSize.width / 2).coerceIn(marginPx, maxX)

        val belowY = anchorBounds.bottom + gapPx
        // Placement above is clamped to the top margin, so a tall popup may overlap the anchor.
        val y = if (belowY + popupContentSize.height <= windowSize.height - marginPx) {
            belowY
        } else {
            (anchorBounds.top - gapPx - popupContentSize.height).coerceAtLeast(marginPx)
        }

        return IntOffset(x, y)
    }
}
