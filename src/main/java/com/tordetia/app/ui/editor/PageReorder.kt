package com.tordetia.app.ui.editor

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Creates and remembers a [PageReorderState] for the given [listState] and scroll direction.
 *
 * @param listState The [LazyListState] used by the navigator's list.
 * @param vertical `true` for a vertical strip, `false` for a horizontal row.
 */
@Composable
internal fun rememberPageReorderState(listState: LazyListState, vertical: Boolean): PageReorderState =
    remember(listState, vertical) { PageReorderState(listState, vertical) }

/**
 * Modifier for page drag-to-reorder in a page navigator strip.
 *
 * Attaches a [detectDragGestures] handler that tracks the dragged page along the strip's axis and
 * auto-scrolls the list while the drag is near either edge. On drag end, calls [onReorder] with the
 * reordered list of page ids; the caller is responsible for applying the new order.
 *
 * @param state          The [PageReorderState] for this list, obtained from
 *                       [rememberPageReorderState].
 * @param shown          The current ordered list of page ids.
 * @param onReorder      Called on drag-end with the new page-id ordering. The modifier does not
 *                       mutate page state directly.
 */
@Composable
internal fun Modifier.reorderPages(
    state: PageReorderState,
    shown: List<String>,
    onReorder: (List<String>) -> Unit,
): Modifier {
    val density = LocalDensity.current
    val edge = with(density) { 56.dp.toPx() }
    val maxStep = with(density) { 18.dp.toPx() }
    val dragging = state.draggingId != null

    // Auto-scroll while a page is held near either end of the strip.
    LaunchedEffect(dragging) {
        // Checks the live value, so the loop stops as soon as the drag ends or is cancelled.
        while (state.draggingId != null) {
            val (toStart, toEnd) = state.edgeDistance()
            val delta = when {
                // Speed grows linearly as the held page nears the edge. With edge 56dp and toStart
                // 14dp, the step is 18dp × (1 − 0.25) = 13.5dp per tick toward the start. The
                // start edge wins when both ends are close.
                toStart < edge -> -maxStep * (1f - (toStart / edge).coerceIn(0f, 1f))
                toEnd < edge -> maxStep * (1f - (toEnd / edge).coerceIn(0f, 1f))
                else -> 0f
            }
            if (delta != 0f) {
                state.listState.scrollBy(delta)
                // Scrolling moves items under the finger, so the drag position is recomputed.
                state.update()
            }
            // Roughly one frame at 60 Hz.
            delay(16)
        }
    }

    // Holding these in state lets the handler read the newest list and callback without being
    // rebuilt, which would restart an ongoing gesture.
    val latestShown = rememberUpdatedState(shown)
    val latestOnReorder = rememberUpdatedState(onReorder)
    val handler = remember(state, latestShown, latestOnReorder) {
        PointerInputEventHandler {
            detectDragGestures(
                onDragStart = { offset -> state.start(if (state.isVertical()) offset.y else offset.x, latestShown.value) },
                onDrag = { change, dragAmount ->
                    if (state.draggingId != null) {
                        // Events are consumed only while a page is held, so other gestures still
                        // receive them.
                        change.consume()
                        state.drag(if (state.isVertical()) dragAmount.y else dragAmount.x)
                    }
                },
                onDragEnd = { state.end()?.let { latestOnReorder.value(it) } },
                onDragCancel = { state.cancel() },
            )
        }
    }
    return pointerInput(state, handler)
}
