package com.tordetia.app.util

import androidx.compose.ui.geometry.Offset
import com.tordetia.app.data.CanvasBox
import com.tordetia.app.data.CanvasConnector
import kotlin.math.abs

/** Pure geometry for connector arrows between note boxes. */
object ConnectorGeometry {

    /** Center of a box in the same coordinate space as `CanvasBox.x/y`. */
    fun center(box: CanvasBox): Offset =
        Offset(box.x + box.width / 2f, box.y + box.height / 2f)

    /** Anchors on each box border, facing the centre of the other box. */
    fun endpoints(a: CanvasBox, b: CanvasBox): Pair<Offset, Offset> {
        val ca = center(a)
        val cb = center(b)
        return edgePoint(a, cb) to edgePoint(b, ca)
    }

    /** Where a segment from the box centre toward [target] exits the rectangle border. */
    fun edgePoint(box: CanvasBox, target: Offset): Offset {
        val c = center(box)
        val dx = target.x - c.x
        val dy = target.y - c.y
        // Coincident centres give no direction, so the centre itself is returned and no division
        // by zero happens.
        if (dx == 0f && dy == 0f) return c
        val halfW = box.width / 2f
        val halfH = box.height / 2f
        // t scales (dx, dy) to reach the nearer border, so the smaller ratio wins. For a 100×40
        // box with dx=100 and dy=10, the ratios are 0.5 and 2, so t is 0.5 and the point lands at
        // (+50, +5) on the right edge.
        val t = when {
            dx == 0f -> abs(halfH / dy)
            dy == 0f -> abs(halfW / dx)
            else -> minOf(abs(halfW / dx), abs(halfH / dy))
        }
        return Offset(c.x + dx * t, c.y + dy * t)
    }

    fun distanceToSegment(p: Offset, a: Offset, b: Offset): Float {
        val abx = b.x - a.x
        val aby = b.y - a.y
        val abSq = abx * abx + aby * aby
        // A zero-length segment would divide by zero, so the distance is measured to the single
        // point instead.
        if (abSq <= 0f) return (p - a).getDistance()
        val apx = p.x - a.x
        val apy = p.y - a.y
        val t = (apx * abx + apy * aby) / abSq
        // Clamping measures to the segment rather than the infinite line; past either end the
        // distance is to that endpoint.
        val tClamped = t.coerceIn(0f, 1f)
        val cx = a.x + tClamped * abx
        val cy = a.y + tClamped * aby
        val dx = p.x - cx
        val dy = p.y - cy
        return kotlin.math.sqrt(dx * dx + dy * dy)
    }

    /** First connector hit within [slopPx] of pointer [pos] (same units as box positions). */
    fun hit(
        connectors: List<CanvasConnector>,
        boxes: List<CanvasBox>,
        pos: Offset,
        slopPx: Float,
    ): CanvasConnector? {
        for (c in connectors) {
            // A connector whose box is missing is skipped and can never be hit. The earliest
            // connector in the list wins.
            val a = boxes.find { it.id == c.fromBoxId } ?: continue
            val b = boxes.find { it.id == c.toBoxId } ?: continue
            val (start, end) = endpoints(a, b)
            if (distanceToSegment(pos, start, end) <= slopPx) return c
        }
        return null
    }
}
