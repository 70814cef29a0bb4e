/*
 * Runs one touch gesture, from the first down until every pointer lifts. The down point is mapped
 * into canvas coordinates, and nodeAt picks the node under it. Two pressed pointers zoom and pan
 * the view. One pointer drags that node through the shared positions map, or pans the view when no
 * node was hit. A gesture that barely moved and began on a node is reported through onNodeTap.
 */
package com.tordetia.app.ui.graph

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import kotlin.math.sqrt

internal suspend fun AwaitPointerEventScope.handleGraphTapGestures(
    positions: SnapshotStateMap<String, Offset>,
    onNodeTap: (String) -> Unit,
    offsetX: MutableFloatState,
    scale: MutableFloatState,
    offsetY: MutableFloatState,
    state: GraphState
) {
    // With requireUnconsumed false, a down already consumed elsewhere still starts the gesture.
    val down = awaitFirstDown(requireUnconsumed = false)
    // Inverts screen = canvas * scale + offset; screen x 210 with offsetX 10 and scale 2 gives
    // canvas x 100.
    val startC = Offset(
        (down.position.x - offsetX.floatValue) / scale.floatValue,
        (down.position.y - offsetY.floatValue) / scale.floatValue
    )
    val startNode = nodeAt(state, positions, startC)
    // Screen pixels moved so far; a tap needs less than 12.
    var travel = 0f
    while (true) {
        val e = awaitPointerEvent()
        val pressed = e.changes.filter { it.pressed }
        if (pressed.size >= 2) {
            val zoom = e.calculateZoom()
            val pan = e.calculatePan()
            val cen = e.calculateCentroid()
            if (zoom != 1f || pan != Offset.Zero) {
                val prev = scale.floatValue
                scale.floatValue = (scale.floatValue * zoom).coerceIn(0.25f, 4f)
                // Keeps the canvas point under the centroid fixed: scale 1 to 2, cen.x 100,
                // offsetX 0 gives offsetX -100, so canvas x 100 still draws at 100.
                offsetX.floatValue = cen.x - (cen.x - offsetX.floatValue) * (scale.floatValue / prev) + pan.x
                offsetY.floatValue = cen.y - (cen.y - offsetY.floatValue) * (scale.floatValue / prev) + pan.y
                // A pinch or two-finger pan never ends as a tap
                travel += 100f
            }
            e.changes.forEach { it.consume() }
        } else if (pressed.size == 1) {
            val c = pressed.first()
            val d = c.positionChange()
            if (d != Offset.Zero) {
                travel += d.getDistance()
                if (startNode != null) {
                    val id = startNode.pageId
                    // Screen movement is divided by scale, so the node follows the finger at any
                    // zoom.
                    positions[id] = (positions[id] ?: startC) + d / scale.floatValue
                } else {
                    offsetX.floatValue += d.x
                    offsetY.floatValue += d.y
                }
                c.consume()
            }
        }
        // The gesture ends once no pointer is pressed.
        if (e.changes.none { it.pressed }) break
    }
    // A drift of 5 pixels on a node still counts as a tap.
    if (travel < 12f && startNode != null) onNodeTap(startNode.pageId)
}

/** Radius of a node in canvas units: hubs are large, pages grow a little with their links. */
internal fun nodeRadius(node: GraphNode): Float =
    if (node.kind == NodeKind.NOTEBOOK) 26f else 9f + 2f * sqrt(node.degree.coerceAtMost(16).toFloat())

/**
 * The node under [point] (canvas coordinates), drawn position first; nodes drawn later sit on top,
 * so the last hit wins. Null when [point] is over no node.
 */
internal fun nodeAt(state: GraphState, positions: Map<String, Offset>, point: Offset): GraphNode? =
    state.nodes.lastOrNull { n ->
        val at = positions[n.pageId] ?: Offset(n.x, n.y)
        (at - point).getDistance() <= nodeRadius(n) + 4f
    }
