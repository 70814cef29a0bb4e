package com.tordetia.app.ui.editor

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Makes vertical mouse-wheel scrolls scroll this [LazyListState] instead, by the vertical delta
 * times [step]. Horizontal-intent events (where the horizontal delta is at least as large as the
 * vertical one) are left untouched.
 *
 * Listens in the [PointerEventPass.Initial] pass and consumes the scroll changes it handles.
 */
internal suspend fun AwaitPointerEventScope.wheelScrollsSideways(
    scope: CoroutineScope,
    state: LazyListState,
    step: Float,
) {
    while (true) {
        // The Initial pass sees the event before child handlers, so consuming it here keeps the
        // wheel from also scrolling vertically.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.type != PointerEventType.Scroll) continue
        // Only the first change is read; an event without changes is skipped.
        val change = event.changes.firstOrNull() ?: continue
        val delta = change.scrollDelta
        val dy = delta.y
        val dx = delta.x
        // Ties, including an all-zero delta, are left untouched.
        if (abs(dy) <= abs(dx)) continue // already horizontal — nothing to translate
        // A vertical delta of 1 with step 40 scrolls 40 px.
        scope.launch { state.scrollBy(dy * step) } // fire-and-forget: never blocks the event loop
        change.consume()
    }
}
