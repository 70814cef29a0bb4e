/*
 * Draws read-only previews of a serialized canvas. CanvasThumb parses the body and shows a plain
 * tinted rounded placeholder when parsing fails or there are no boxes. Otherwise it fits the
 * padded bounds of all boxes into its own size with one uniform scale, drawing connectors before
 * boxes so the boxes sit on top. PageSpriteThumb wraps that preview in a clickable bordered box
 * whose border uses the primary color when the title is not blank.
 */
package com.tordetia.app.ui.editor.canvas

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.tordetia.app.data.CanvasBox
import com.tordetia.app.data.CanvasConnector
import com.tordetia.app.util.ColorHex
import com.tordetia.app.util.ConnectorGeometry

/** Mini canvas preview: box fills/borders and straight connectors, scaled to fit. Never renders
 *  the editing GUI. */
@Composable
fun CanvasThumb(body: String, modifier: Modifier) {
    // runCatching turns any deserialization exception into null, so a malformed body shows the
    // placeholder instead of failing; keyed on body, parsing reruns only when the string changes.
    val content = remember(body) { runCatching { CanvasBox.deserializeContent(body) }.getOrNull() }
    if (content == null || content.boxes.isEmpty()) {
        Box(
            modifier.background(
                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
                RoundedCornerShape(6.dp),
            ).border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(6.dp))
        )
        return
    }
    val boxes = content.boxes
    val connectors = content.connectors
    val accent = MaterialTheme.colorScheme.primary
    // Map world geometry (tight bounds of the boxes, padded) into the thumb box.
    val minX = boxes.minOf { it.x }
    val minY = boxes.minOf { it.y }
    val maxX = boxes.maxOf { it.x + it.width }
    val maxY = boxes.maxOf { it.y + it.height }
    val pad = 10f
    // Example: boxes spanning x 100 to 300 give boundsW 220 and bMinX 90, so world x 90 maps to
    // pixel 0.
    val boundsW = (maxX - minX).coerceAtLeast(1f) + pad * 2
    val boundsH = (maxY - minY).coerceAtLeast(1f) + pad * 2
    val bMinX = minX - pad
    val bMinY = minY - pad
    Canvas(modifier.background(Color.Transparent)) {
        // Uniform scale so the content keeps its aspect ratio
        val fit = minOf(size.width / boundsW, size.height / boundsH)
        fun wx(x: Float) = (x - bMinX) * fit
        fun wy(y: Float) = (y - bMinY) * fit
        connectors.forEach { c ->
            val a = boxes.firstOrNull { it.id == c.fromBoxId } ?: return@forEach
            val b = boxes.firstOrNull { it.id == c.toBoxId } ?: return@forEach
            val (ea, eb) = ConnectorGeometry.endpoints(a, b)
            drawLine(
                accent.copy(alpha = 0.45f),
                Offset(wx(ea.x), wy(ea.y)),
                Offset(wx(eb.x), wy(eb.y)),
                strokeWidth = 1.2f,
            )
        }
        boxes.forEach { box ->
            val border = box.borderColorHex?.let {
                runCatching { Color(ColorHex.parse(it)) }.getOrNull()
            } ?: accent
            val tl = Offset(wx(box.x), wy(box.y))
            val sz = Size(box.width * fit, box.height * fit)
            // A translucent fill, then a thin outline in the same color.
            drawRect(border.copy(alpha = 0.15f), tl, sz)
            drawRect(border, tl, sz, style = Stroke(width = 1.1f))
        }
    }
}

@Composable
fun PageSpriteThumb(body: String, title: String, onClick: () -> Unit, modifier: Modifier) {
    Box(
        modifier
            .border(
                1.dp,
                if (title.isBlank()) MaterialTheme.colorScheme.outlineVariant
                else MaterialTheme.colorScheme.primary.copy(alpha = 0.45f),
                RoundedCornerShape(6.dp),
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        CanvasThumb(body, Modifier.fillMaxSize())
    }
}
