package com.tordetia.app.ui.editor

/**
 * The ordering rule of the reorder list, kept free of Compose: given where everything now sits,
 * and where the pointer is, which way does the dragged item move?
 */
object ReorderMath {

    data class Slot(val id: String, val start: Int, val size: Int)

    /**
     * How far to carry the [dragged] item this frame: `1` once the pointer passes the next item's
     * midpoint, `-1` once it passes back over the previous item's midpoint, `0` to stay.
     */
    fun step(order: List<String>, slots: List<Slot>, dragged: String, pointer: Float): Int {
        val index = order.indexOf(dragged)
        /**
         * A dragged id missing from the order never moves.
         */
        if (index < 0) return 0
        val byId = slots.associateBy { it.id }
        /**
         * A neighbour that is not visible has no slot, so no step is taken toward it.
         */
        val next = order.getOrNull(index + 1)?.let { byId[it] }
        val prev = order.getOrNull(index - 1)?.let { byId[it] }
        /**
         * Next item at 200 with size 100 steps once the pointer passes 250.
         */
        return if (next != null && pointer > next.start + next.size / 2f) 1
        else if (prev != null && pointer < prev.start + prev.size / 2f) -1
        else 0
    }

    fun move(order: List<String>, id: String, step: Int): List<String> {
        val from = order.indexOf(id); val to = from + step
        // A step past either end returns the same list unchanged.
        if (from < 0 || to !in order.indices) return order
        return order.toMutableList().also { it.add(to, it.removeAt(from)) }
    }
}
