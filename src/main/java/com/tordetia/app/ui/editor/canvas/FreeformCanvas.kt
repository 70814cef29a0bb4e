package com.tordetia.app.ui.editor.canvas

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.tordetia.app.data.CanvasBox
import com.tordetia.app.ui.editor.EditorViewModel
import com.tordetia.app.util.CanvasCamera
import com.tordetia.app.util.ColorHex
import com.tordetia.app.util.ConnectorGeometry
import com.tordetia.app.util.PaperTheme
import kotlin.math.floor
import kotlin.math.max

internal fun DrawScope.drawMoveHandles(
    selected: List<CanvasBox>,
    accent: Color,
    scale: Float,
) {
    // Lengths are divided by scale so each arm stays 8 px on screen at any zoom. At scale 2 the
    // arm is 4 world units.
    val arm = 8f / scale
    val stroke = 2.5f / scale
    selected.forEach { box ->
        val cx = box.x + box.width / 2f
        // The plus sits 18 screen px below the box's bottom edge, centred horizontally on the box.
        val cy = box.y + box.height + 18f / scale
        drawLine(
            accent,
            Offset(cx - arm, cy),
            Offset(cx + arm, cy),
            stroke,
            StrokeCap.Round,
        )
        drawLine(
            accent,
            Offset(cx, cy - arm),
            Offset(cx, cy + arm),
            stroke,
            StrokeCap.Round,
        )
    }
}

internal fun DrawScope.drawConnectorPreview(
    viewModel: EditorViewModel,
    boxes: List<CanvasBox>,
    accent: Color,
    scale: Float,
) {
    val preview = viewModel.connectorPreview ?: return
    // Nothing is drawn when there is no preview or its source box is not in the list.
    val fromBox = boxes.firstOrNull { it.id == preview.fromBoxId } ?: return
    val fromPt = ConnectorGeometry.edgePoint(fromBox, preview.toWorld)
    val end = preview.toWorld
    val stroke = 2.dp.toPx() / scale
    drawLine(
        color = accent,
        start = fromPt,
        end = end,
        strokeWidth = stroke,
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f)),
    )
    // Landing pip at the target end.
    drawCircle(color = accent, radius = 5f / scale, center = end)
    drawCircle(color = accent.copy(alpha = 0.3f), radius = 10f / scale, center = end)
}

internal fun DrawScope.drawAlignGuides(
    viewModel: EditorViewModel,
    cam: CanvasCamera,
    accent: Color,
) {
    val guides = viewModel.alignGuides ?: return
    // vis is used as left, top, right, bottom in world units, so guides span the whole visible
    // area.
    val vis = cam.visibleWorld(size.width, size.height)
    val stroke = 2.dp.toPx() / cam.scale
    val dash = PathEffect.dashPathEffect(floatArrayOf(10f, 9f))
    guides.x?.let { x ->
        drawLine(accent, Offset(x, vis[1]), Offset(x, vis[3]), stroke, pathEffect = dash)
    }
    guides.y?.let { y ->
        drawLine(accent, Offset(vis[0], y), Offset(vis[2], y), stroke, pathEffect = dash)
    }
}

internal fun DrawScope.drawPaperBackground(
    cam: CanvasCamera,
    paper: PaperTheme.Resolved,
) {
    // A null background colour draws nothing here.
    val bgArgb = paper.backgroundArgb ?: return
    val vis = cam.visibleWorld(size.width, size.height)
    drawRect(
        color = Color(bgArgb),
        topLeft = Offset(vis[0], vis[1]),
        size = Size(vis[2] - vis[0], vis[3] - vis[1]),
    )
}

internal fun DrawScope.drawTypeRules(cam: CanvasCamera) {
    if (cam.scale < 0.2f) return   // hide faint detail at far zoom-out
    val vis = cam.visibleWorld(size.width, size.height)
    val c = Color(0x406F95C8)
    val hair = 1f / cam.scale
    val step = 44f
    // Starts at the largest multiple of 44 not past the visible top, but never below 44, so no
    // rule lands at y 0 or less. A top of 100 gives 88, and a top of -50 gives 44.
    var y = max(step, floor(vis[1] / step) * step)
    while (y <= vis[3]) {
        drawLine(c, Offset(36f, y), Offset(804f, y), hair)
        y += step
    }
}

internal fun DrawScope.drawPageEdges(cam: CanvasCamera) {
    val vis = cam.visibleWorld(size.width, size.height)
    val c = Color(0x333C5370)
    // The side edges start no higher than y 0, so they never extend above the page top.
    val stroke = 1.5f / cam.scale
    // Left and right page edges.
    drawLine(c, Offset(0f, max(vis[1], 0f)), Offset(0f, vis[3]), stroke)
    drawLine(c, Offset(840f, max(vis[1], 0f)), Offset(840f, vis[3]), stroke)
    // Top edge (only when in view).
    if (vis[1] <= 0f) drawLine(c, Offset(0f, 0f), Offset(840f, 0f), stroke)
}

// Drawing helpers for the freeform canvas: the grid, the paper background and ruling,
// dashed rectangles, and the connectors between boxes.

internal fun DrawScope.drawGrid(camera: CanvasCamera) {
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
internal fun DrawScope.drawPaper(camera: CanvasCamera, paper: PaperTheme.Resolved) {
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

internal fun DrawScope.drawDashedRect(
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
internal fun DrawScope.drawConnectors(
    viewModel: EditorViewModel,
    boxes: List<CanvasBox>,
    inkColor: Color,
    highlightColor: Color,
) {
    viewModel.connectors.forEach { connector ->
        val from = boxes.find { it.id == connector.fromBoxId } ?: return@forEach
        val to = boxes.find { it.id == connector.toBoxId } ?: return@forEach
        // A connector touching a minimized box is hidden.
        if (from.minimized || to.minimized) return@forEach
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
