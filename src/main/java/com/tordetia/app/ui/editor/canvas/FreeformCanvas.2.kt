package com.tordetia.app.ui.editor.canvas

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.tordetia.app.data.CanvasBox
import com.tordetia.app.ui.editor.EditorViewModel
import com.tordetia.app.util.CanvasCamera
import com.tordetia.app.util.ColorHex
import com.tordetia.app.util.ConnectorGeometry
import com.tordetia.app.util.PaperTheme
import kotlin.math.floor

// Drawing helpers for the freeform canvas: the grid, the paper background and ruling,
// dashed rectangles, and the connectors between boxes.

private fun DrawScope.drawGrid(camera: CanvasCamera) {
    // The dot count grows with the square of the visible world area, so the grid stops below this
    // zoom.
    if (camera.scale < 0.2f) return  // zoomed far out: no grid
    val (worldLeft, worldTop, worldRight, worldBottom) =
        camera.visibleWorld(size.width, size.height).let {
            listOf(it[0], it[1], it[2], it[3])
        }
    val spacing = 40f // world units
    val dot = Color(0x2E536479)
    // Coordinates here are world units, so dividing by scale keeps the dot near 1.2 screen pixels
    // at any zoom.
    val dotRadius = 1.2f / camera.scale
    // floor, not truncation, snaps the start to a multiple of the spacing, so dots stay fixed in
    // world space while panning. For example, worldLeft = -55 gives floor(-1.375) * 40 = -80.
    var x = floor(worldLeft / spacing) * spacing
    while (x <= worldRight) {
        var y = floor(worldTop / spacing) * spacing
        while (y <= worldBottom) {
            drawCircle(color = dot, radius = dotRadius, center = Offset(x, y))
            y += spacing
        }
        x += spacing
    }
}

/** The chosen paper look: a solid backdrop plus plain / lines / dots / graph ruling. */
private fun DrawScope.drawPaper(camera: CanvasCamera, paper: PaperTheme.Resolved) {
    val (left, top, right, bottom) =
        camera.visibleWorld(size.width, size.height).let {
            listOf(it[0], it[1], it[2], it[3])
        }
    // The backdrop is drawn before the zoom cut-off, so the paper colour still shows when zoomed
    // far out.
    paper.backgroundArgb?.let { bg ->
        drawRect(
            color = Color(bg),
            topLeft = Offset(left, top),
            size = Size(right - left, bottom - top),
        )
    }
    if (camera.scale < 0.2f) return // zoomed far out: no ruling
    // A null grid colour means the paper has no ruling at all.
    val ruling = paper.gridArgb?.let { Color(it) } ?: return
    val step = 40f
    val hairline = 1.5f / camera.scale
    when (paper.style) {
        PaperTheme.Style.PLAIN -> Unit
        PaperTheme.Style.LINES -> {
            var y = floor(top / step) * step
            while (y <= bottom) {
                drawLine(ruling, Offset(left, y), Offset(right, y), strokeWidth = hairline, cap = StrokeCap.Square)
                y += step
            }
        }
        PaperTheme.Style.DOTS -> {
            val r = 1.8f / camera.scale
            var x = floor(left / step) * step
            while (x <= right) {
                var y = floor(top / step) * step
                while (y <= bottom) {
                    drawCircle(ruling, radius = r, center = Offset(x, y))
                    y += step
                }
                x += step
            }
        }
        PaperTheme.Style.GRAPH -> {
            var x = floor(left / step) * step
            while (x <= right) {
                drawLine(ruling, Offset(x, top), Offset(x, bottom), strokeWidth = hairline, cap = StrokeCap.Square)
                x += step
            }
            var y = floor(top / step) * step
            while (y <= bottom) {
                drawLine(ruling, Offset(left, y), Offset(right, y), strokeWidth = hairline, cap = StrokeCap.Square)
                y += step
            }
        }
    }
}

private fun DrawScope.drawDashedRect(
    left: Float, top: Float, right: Float, bottom: Float, color: Color, strokeWidth: Float,
) {
    // Each dash is 12 units on and 10 off.
    val dash = PathEffect.dashPathEffect(floatArrayOf(12f, 10f))
    // Every side restarts the dash pattern at its own corner.
    drawLine(color, Offset(left, top), Offset(right, top), strokeWidth, pathEffect = dash)
    drawLine(color, Offset(right, top), Offset(right, bottom), strokeWidth, pathEffect = dash)
    drawLine(color, Offset(right, bottom), Offset(left, bottom), strokeWidth, pathEffect = dash)
    drawLine(color, Offset(left, bottom), Offset(left, top), strokeWidth, pathEffect = dash)
}

/** Draws every saved connector as a straight line between its two boxes. */
private fun DrawScope.drawConnectors(
    viewModel: EditorViewModel,
    boxes: List<CanvasBox>,
    inkColor: Color,
    highlightColor: Color,
) {
    viewModel.connectors.forEach { connector ->
        val from = boxes.find { it.id == connector.fromBoxId } ?: return@forEach
        val to = boxes.find { it.id == connector.toBoxId } ?: return@forEach
        val seg = ConnectorGeometry.endpoints(from, to)
        val selected = connector.id == viewModel.selectedConnectorId
        val stroke = when {
            selected -> highlightColor
            // An unparseable hex falls back to the ink colour. Selection always overrides a custom
            // colour.
            connector.colorHex != null -> runCatching {
                Color(ColorHex.parse(connector.colorHex))
            }.getOrDefault(inkColor)
            else -> inkColor
        }
        drawLine(stroke, seg.first, seg.second, strokeWidth = if (selected) 3.5f else 2f)
        if (selected) {
            drawCircle(stroke, radius = 4f, center = seg.first)
            drawCircle(stroke, radius = 4f, center = seg.second)
        }
    }
    // Highlight the pending source box of a two-tap connect.
    viewModel.connectSourceBoxId?.let { id ->
        val box = boxes.find { it.id == id } ?: return
        drawRect(
            highlightColor,
            topLeft = Offset(box.x, box.y),
            size = Size(box.width, box.height),
            style = Stroke(width = 2f),
        )
    }
}
