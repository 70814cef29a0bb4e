package com.tordetia.app.ui.editor

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Live state for one drag. The item under the finger follows it directly (`translation` absorbs
 * the difference between the pointer and where its slot now is), while [order] -- the list
 * actually rendered -- shifts as soon as the pointer crosses a neighbour's midpoint.
 */
@Stable
internal class PageReorderState(
    /** The state of the list that renders the items. */
    val listState: LazyListState,
    /** The list's axis, fixed for the whole drag. */
    private val vertical: Boolean,
) {
    /**
     * A non-null id marks a live drag; while set, display shows the live order and ignores the
     * incoming one.
     */
    var draggingId by mutableStateOf<String?>(null)
        private set

    /** The order on display while a drag is live. */
    private var order by mutableStateOf(emptyList<String>())

    /** The order the drop committed, shown until the incoming order confirms it. */
    private var pending by mutableStateOf<List<String>?>(null)
    /**
     * The order at drag start: cancel restores it, and end compares against it to skip drops that
     * landed in place.
     */
    private var before = emptyList<String>()
    private var pointer by mutableFloatStateOf(0f)
    /**
     * Pointer-to-leading-edge distance at pickup, so the card keeps its grip point under the
     * finger.
     */
    private var grab = 0f

    /** What to draw: the live order mid-drag, the committed order until the incoming one catches up. */
    fun display(incoming: List<String>): List<String> {
        if (draggingId != null) return order
        val held = pending ?: return incoming
        // Hold the committed order only while it still names the same pages.
        return if (held.toSet() == incoming.toSet()) held else incoming
    }

    /** Drops the held order once the incoming order equals it or names different pages. */
    fun settle(incoming: List<String>) {
        val held = pending ?: return
        if (held == incoming || held.toSet() != incoming.toSet()) pending = null
    }

    /** Current slots of the visible items that belong to the order. */
    private fun slots(): List<ReorderMath.Slot> {
        val ids = order.toSet()
        return listState.layoutInfo.visibleItemsInfo.filter { it.key in ids }.map {
            ReorderMath.Slot(it.key as String, it.offset, it.size)
        }
    }

    /** How far from its real slot to translate the dragged card this frame. */
    val translation: Float
        get() {
            val id = draggingId ?: return 0f
            val info = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.key == id }
                ?: return 0f
            // Pointer 340, grab 40, slot offset 250 gives a 50 translation.
            return pointer - grab - info.offset
        }

    internal fun start(at: Float, shown: List<String>) {
        // Shifts the touch point by viewportStartOffset into the frame the item offsets use.
        val p = at + listState.layoutInfo.viewportStartOffset
        val hit = listState.layoutInfo.visibleItemsInfo.firstOrNull {
            it.key in shown && p >= it.offset && p < it.offset + it.size
        } ?: return
        order = shown; before = shown
        pointer = p
        grab = p - hit.offset
        draggingId = hit.key as String
    }

    internal fun drag(delta: Float) {
        if (draggingId == null) return
        pointer += delta
        update()
    }

    /** Re-derive the order after a layout change (pointer moved, or items settled under us). */
    internal fun update() {
        val id = draggingId ?: return
        // Each call moves the dragged id at most one slot.
        val by = ReorderMath.step(order, slots(), id, pointer)
        if (by != 0) order = ReorderMath.move(order, id, by)
    }

    /** Ends the drag and hands back the order to persist, or null if it came to the same place. */
    internal fun end(): List<String>? {
        if (draggingId == null) return null
        draggingId = null
        // Returning to the starting order holds nothing and hands back nothing to persist.
        if (order == before) return null
        pending = order
        return order
    }

    /** Abandons the gesture without holding a result, restoring the order from before it. */
    internal fun cancel() { draggingId = null; order = before }

    /**
     * Pointer distance to the viewport start and to its end; either goes negative past that edge.
     */
    internal fun edgeDistance(): Pair<Float, Float> = with(listState.layoutInfo) {
        pointer - viewportStartOffset to viewportEndOffset - pointer
    }

    internal fun isVertical() = vertical
}
