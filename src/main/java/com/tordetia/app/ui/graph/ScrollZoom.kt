package com.tordetia.app.ui.graph

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

/**
 * Turns mouse-wheel scrolling into zooming around the pointer position.
 * Scrolling up zooms in by 1.12, scrolling down zooms out by the inverse.
 */
internal suspend fun AwaitPointerEventScope.handleScrollZoom(
    scale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
    zoomAt: (MutableFloatState, MutableFloatState, MutableFloatState, Float, Float, Float) -> Unit,
) {
    // Runs until the coroutine is cancelled.
    while (true) {
        val event = awaitPointerEvent()
        when (event.type) {
            PointerEventType.Scroll -> {
                // A scroll event with no changes is skipped instead of ending the loop.
                val change = event.changes.firstOrNull() ?: continue
                // Positive scrollY = scrolled down = pull back = zoom out.
                val dy = change.scrollDelta.y
                if (dy != 0f) {
                    // Only the sign of dy counts, not the wheel distance. The two factors are
                    // reciprocal, so one notch in then one notch out restores the scale.
                    val delta = if (dy < 0) 1.12f else 1f / 1.12f
                    zoomAt(scale, offsetX, offsetY,
                        change.position.x, change.position.y, delta)
                    // Consumed so handlers that check consumption skip this wheel event.
                    change.consume()
                }
            }
            else -> {}
        }
    }
}
