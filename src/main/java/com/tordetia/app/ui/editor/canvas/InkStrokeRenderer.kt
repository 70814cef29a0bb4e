package com.tordetia.app.ui.editor.canvas

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.tordetia.app.ink.InkPoint

/**
 * Draws one ink stroke as a round-capped, round-joined polyline through [points].
 * A single point is drawn as a dot of the stroke's width.
 */
fun DrawScope.drawInkStroke(points: List<InkPoint>, color: Color, strokeWidthPx: Float = 4.dp.toPx()) {
    // An empty stroke draws nothing.
    if (points.isEmpty()) return
    if (points.size == 1) {
        // The radius is half the width, so a 4 dp stroke gives a 4 dp-wide dot.
        drawCircle(color, radius = strokeWidthPx / 2, center = Offset(points[0].x, points[0].y))
        return
    }
    val path = Path().apply {
        moveTo(points[0].x, points[0].y)
        // Points are joined by straight segments in list order.
        for (i in 1 until points.size) lineTo(points[i].x, points[i].y)
    }
    // Round caps and joins keep the ends and corners matching the single-point dot.
    drawPath(
        path, color,
        style = Stroke(strokeWidthPx, cap = StrokeCap.Round, join = StrokeJoin.Round),
    )
}
