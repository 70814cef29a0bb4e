/*
 * Groups a mutable list of strokes with line and index numbers, and unlike InkStroke is neither
 * serializable nor marked immutable.
 */
package com.tordetia.app.ink

internal data class InkWord(
    val strokes: MutableList<InkStroke>,
    val line: Int,
    val index: Int,
)
