package com.tordetia.app.ui.editor.canvas

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.tordetia.app.data.CanvasBox
import com.tordetia.app.ui.editor.EditorViewModel
import com.tordetia.app.util.CanvasCamera
import com.tordetia.app.util.ColorHex
import com.tordetia.app.util.ConnectorGeometry
import kotlin.math.max
import kotlin.math.min

/**
 * Minimap — an at-a-glance overview of the whole page for the canvas's free
 * pan / zoom. Draws every box as a small outlined rectangle, the viewport as a
 * highlighted window, and on tap recenters the camera on the tapped world
 * point. Fits the entire page regardless of how far the user has panned.
 *
 * All data it reads lives in the view model; its only state is the measured
 * minimap size, and a tap hands the new camera to `viewModel.setCamera`.
 */
@Composable
fun CanvasMiniMap(
    viewModel: EditorViewModel,
    editorSize: IntSize,
    modifier: Modifier,
) {
    // With no boxes the minimap is not shown at all, even when ink strokes exist.
    if (viewModel.boxes.isEmpty()) return

    val boxes = viewModel.boxes
    val connectors = viewModel.connectors
    val camera: CanvasCamera = viewModel.camera.value
    var mapSize by remember { mutableStateOf(IntSize.Zero) }

    // The page bounding box, fit aspect-preserving into the minimap. The key is a copy of the
    // boxes, so a moved, resized, added or removed box recomputes it.
    val bounds = remember(boxes.toList()) { worldBounds(boxes) }
    val (minX, minY, maxX, maxY) = bounds
    val scale = remember(minX, minY, maxX, maxY, mapSize) {
        // Aspect-preserving fit in pixels, taking the tighter axis: a 1000×2000 world in a 148×200
        // px map gives min(0.148, 0.1) = 0.1. Before the first measurement mapSize is zero, so 1f
        // stands in.
        if (mapSize.width == 0) 1f else minOf(mapSize.width / (maxX - minX), mapSize.height / (maxY - minY))
    }
    val borderColor = MaterialTheme.colorScheme.primary

    Box(
        modifier = modifier
            .size(148.dp, 200.dp)
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.92f), MaterialTheme.shapes.medium)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, MaterialTheme.shapes.medium),
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(
            modifier = Modifier
                .size(148.dp, 200.dp)
                .clipToBounds()
                .semantics { contentDescription = "Page overview. Click a spot to move the view there." }
                .onSizeChanged { mapSize = it }
                .pointerInput(minX, minY, scale, editorSize) {
                    detectTapGestures { tap ->
                        val worldX = minX + tap.x / scale
                        val worldY = minY + tap.y / scale
                        // The camera is read at tap time, because `camera` above is captured once
                        // per composition and is not a key of this pointerInput.
                        val c = viewModel.camera.value
                        viewModel.setCamera(
                            c.copy(
                                offsetX = editorSize.width / 2f - worldX * c.scale,
                                offsetY = editorSize.height / 2f - worldY * c.scale,
                            )
                        )
                    }
                },
        ) {
            // Connector line segments.
            connectors.forEach { connector ->
                val fromBox = boxes.firstOrNull { it.id == connector.fromBoxId } ?: return@forEach
                // Connectors whose either end box is missing are skipped.
                val toBox = boxes.firstOrNull { it.id == connector.toBoxId } ?: return@forEach
                val (a, b) = ConnectorGeometry.endpoints(fromBox, toBox)
                drawLine(
                    color = borderColor.copy(alpha = 0.35f),
                    start = Offset((a.x - minX) * scale, (a.y - minY) * scale),
                    end = Offset((b.x - minX) * scale, (b.y - minY) * scale),
                    strokeWidth = 1.4f,
                )
            }

            // Box outlines, coloured with their border colour where set.
            boxes.forEach { box ->
                val color = box.borderColorHex?.let { hex ->
                    runCatching { Color(ColorHex.parse(hex)) }.getOrNull()
                } ?: borderColor.copy(alpha = 0.55f)
                // The faint fill goes first so the full-colour outline stays on top.
                drawRect(
                    color = color.copy(alpha = 0.18f),
                    topLeft = Offset((box.x - minX) * scale, (box.y - minY) * scale),
                    size = Size(box.width * scale, box.height * scale),
                )
                drawRect(
                    color = color,
                    topLeft = Offset((box.x - minX) * scale, (box.y - minY) * scale),
                    size = Size(box.width * scale, box.height * scale),
                    style = Stroke(width = 1.2f),
                )
            }

            // Free-floating ink, in the same world space. Scaling + translating
            // the stroke path reuses the standard drawInkStroke renderer.
            viewModel.inkStrokes.forEach { stroke ->
                withTransform({
                    // Translate then scale draws point p at (p - min) * scale, the same map as the
                    // boxes, and the 3f ink width is scaled with it.
                    translate(left = -minX * scale, top = -minY * scale)
                    scale(scaleX = scale, scaleY = scale, pivot = Offset.Zero)
                }) {
                    val c = stroke.colorHex?.let { hex ->
                        runCatching { Color(ColorHex.parse(hex)) }.getOrNull()
                    } ?: borderColor
                    drawInkStroke(stroke.points, c, 3f)
                }
            }

            // Viewport window: the editor's visible world rect as a highlighted outline.
            val vp = camera.visibleWorld(editorSize.width.toFloat(), editorSize.height.toFloat())
            drawRect(
                color = borderColor.copy(alpha = 0.9f),
                topLeft = Offset((vp[0] - minX) * scale, (vp[1] - minY) * scale),
                size = Size((vp[2] - vp[0]) * scale, (vp[3] - vp[1]) * scale),
                style = Stroke(width = 1.5f),
            )
        }
    }
}

/**
 * Bounding box over every box, padded a little so boxes at the page edge are
 * not flush against the minimap border. Returns `[minX, minY, maxX, maxY]`.
 */
private fun worldBounds(boxes: List<CanvasBox>): FloatArray {
    var minX = Float.MAX_VALUE
    var minY = Float.MAX_VALUE
    // Float.MIN_VALUE is the smallest positive float, so -MAX_VALUE is the true lowest start for
    // the max accumulators.
    var maxX = -Float.MAX_VALUE
    var maxY = -Float.MAX_VALUE
    boxes.forEach { b ->
        minX = min(minX, b.x)
        minY = min(minY, b.y)
        maxX = max(maxX, b.x + b.width)
        maxY = max(maxY, b.y + b.height)
    }
    // With no boxes the accumulators never move, so this returns a unit rect instead of MAX_VALUE
    // extents that would make the scale zero.
    if (minX == Float.MAX_VALUE) return floatArrayOf(0f, 0f, 1f, 1f)
    // 32 world units of margin on every side.
    val pad = 32f
    return floatArrayOf(minX - pad, minY - pad, maxX + pad, maxY + pad)
}
