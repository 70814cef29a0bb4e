package com.tordetia.app.ui.editor.canvas

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import com.tordetia.app.data.CanvasBox
import com.tordetia.app.ui.editor.EditorViewModel
import com.tordetia.app.util.CanvasCamera
import com.tordetia.app.util.ConnectorGeometry
import com.tordetia.app.util.PaperTheme
import kotlin.math.floor
import kotlin.math.max

private fun drawMoveHandles(
    scope: DrawScope,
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
        scope.drawLine(
            accent,
            Offset(cx - arm, cy),
            Offset(cx + arm, cy),
            stroke,
            StrokeCap.Round,
        )
        scope.drawLine(
            accent,
            Offset(cx, cy - arm),
            Offset(cx, cy + arm),
            stroke,
            StrokeCap.Round,
        )
    }
}

private fun drawConnectorPreview(
    scope: DrawScope,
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
    val stroke = with(scope) { 2.dp.toPx() } / scale
    scope.drawLine(
        color = accent,
        start = fromPt,
        end = end,
        strokeWidth = stroke,
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f)),
    )
    // Landing pip at the target end.
    scope.drawCircle(color = accent, radius = 5f / scale, center = end)
    scope.drawCircle(color = accent.copy(alpha = 0.3f), radius = 10f / scale, center = end)
}

private fun drawAlignGuides(
    scope: DrawScope,
    viewModel: EditorViewModel,
    cam: CanvasCamera,
    accent: Color,
) {
    val guides = viewModel.alignGuides ?: return
    // vis is used as left, top, right, bottom in world units, so guides span the whole visible
    // area.
    val vis = cam.visibleWorld(scope.size.width, scope.size.height)
    val stroke = with(scope) { 2.dp.toPx() } / cam.scale
    val dash = PathEffect.dashPathEffect(floatArrayOf(10f, 9f))
    guides.x?.let { x ->
        scope.drawLine(accent, Offset(x, vis[1]), Offset(x, vis[3]), stroke, pathEffect = dash)
    }
    guides.y?.let { y ->
        scope.drawLine(accent, Offset(vis[0], y), Offset(vis[2], y), stroke, pathEffect = dash)
    }
}

private fun drawPaperBackground(
    scope: DrawScope,
    cam: CanvasCamera,
    paper: PaperTheme.Resolved,
) {
    // A null background colour draws nothing here.
    val bgArgb = paper.backgroundArgb ?: return
    val vis = cam.visibleWorld(scope.size.width, scope.size.height)
    scope.drawRect(
        color = Color(bgArgb),
        topLeft = Offset(vis[0], vis[1]),
        size = Size(vis[2] - vis[0], vis[3] - vis[1]),
    )
}

private fun drawTypeRules(scope: DrawScope, cam: CanvasCamera) {
    if (cam.scale < 0.2f) return   // hide faint detail at far zoom-out
    val vis = cam.visibleWorld(scope.size.width, scope.size.height)
    val c = Color(0x406F95C8)
    val hair = 1f / cam.scale
    val step = 44f
    // Starts at the largest multiple of 44 not past the visible top, but never below 44, so no
    // rule lands at y 0 or less. A top of 100 gives 88, and a top of -50 gives 44.
    var y = max(step, floor(vis[1] / step) * step)
    while (y <= vis[3]) {
        scope.drawLine(c, Offset(36f, y), Offset(804f, y), hair)
        y += step
    }
}

private fun drawPageEdges(scope: DrawScope, cam: CanvasCamera) {
    val vis = cam.visibleWorld(scope.size.width, scope.size.height)
    val c = Color(0x333C5370)
    // The side edges start no higher than y 0, so they never extend above the page top.
    val stroke = 1.5f / cam.scale
    // Left and right page edges.
    scope.drawLine(c, Offset(0f, max(vis[1], 0f)), Offset(0f, vis[3]), stroke)
    scope.drawLine(c, Offset(840f, max(vis[1], 0f)), Offset(840f, vis[3]), stroke)
    // Top edge (only when in view).
    if (vis[1] <= 0f) scope.drawLine(c, Offset(0f, 0f), Offset(840f, 0f), stroke)
}
