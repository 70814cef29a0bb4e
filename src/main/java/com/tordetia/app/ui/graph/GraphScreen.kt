/*
 * Draws the page graph as a pannable, zoomable canvas and keeps the view state that turns layout
 * coordinates into screen pixels. GraphScreen owns the shared state: zoom scale, pan offsets, a
 * per-node position map, the hover point and the canvas size. GraphCanvas reads that state each
 * frame and draws edges, then nodes and labels. zoomAt and fit are the only functions here that
 * change scale and offsets; the header buttons, the initial fit and the scroll handler all go
 * through them. A new node list resets positions and schedules one fit once the canvas has a
 * non-zero size.
 */
package com.tordetia.app.ui.graph

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.FitScreen
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tordetia.app.ui.common.ScreenHeader
import com.tordetia.app.ui.common.TooltipIconButton
import com.tordetia.app.ui.shell.Workspace
import com.tordetia.app.ui.theme.NotebookColors
import com.tordetia.app.ui.theme.PageGutter
import com.tordetia.app.ui.theme.Spacing

/**
 * The Web: every notebook as a hub with its pages around it and the links between pages.
 * Drag a node to move it, drag the background to pan, scroll or pinch to zoom; a tap on a page
 * opens it.
 */
@Composable
fun GraphScreen(onBack: () -> Unit, viewModel: GraphViewModel) {
    val state by viewModel.state.collectAsState()
    val scale = remember { mutableFloatStateOf(1f) }
    val offsetX = remember { mutableFloatStateOf(0f) }
    val offsetY = remember { mutableFloatStateOf(0f) }
    // Where each node is drawn; dragging a node moves its entry.
    val positions = remember { mutableStateMapOf<String, Offset>() }
    // Hover point in viewport pixels, not graph units, so it must be converted against the current
    // pan and zoom each time it is used.
    val hoverViewport = remember { mutableStateOf<Offset?>(null) }
    var canvasSize by remember { mutableStateOf(IntSize.Zero) }
    // Starts true so the first layout is fitted; the fit waits until the canvas has been measured.
    var fitPending by remember { mutableStateOf(true) }
    // Each new layout replaces the dragged positions and is fitted into view once.
    LaunchedEffect(state.nodes) {
        positions.clear()
        state.nodes.forEach { positions[it.pageId] = Offset(it.x, it.y) }
        fitPending = true
    }
    // canvasSize is zero until GraphCanvas reports its size, so this effect runs again on that
    // report and only then performs the pending fit.
    LaunchedEffect(state.nodes, canvasSize, fitPending) {
        if (fitPending && canvasSize.width > 0 && canvasSize.height > 0 && state.nodes.isNotEmpty()) {
            fit(state, positions, canvasSize, scale, offsetX, offsetY)
            fitPending = false
        }
    }

    Column(Modifier.fillMaxSize().padding(horizontal = PageGutter)) {
        ScreenHeader(
            title = "The Web",
            onBack = onBack,
            subtitle = "Your notebooks, their pages and the links between them.",
            workspace = Workspace.WEB,
        ) {
            TooltipIconButton("Zoom out", {
                // Pivots on the canvas centre, so the centre stays put; 1/1.25 undoes exactly one
                // zoom-in step.
                zoomAt(scale, offsetX, offsetY, canvasSize.width / 2f, canvasSize.height / 2f, 1f / 1.25f)
            }) { RemoveIcon() }
            TooltipIconButton("Zoom in", {
                zoomAt(scale, offsetX, offsetY, canvasSize.width / 2f, canvasSize.height / 2f, 1.25f)
            }) { AddIcon() }
            // Measures from the current, possibly dragged, positions, not the original layout.
            TooltipIconButton("Fit to screen", { fit(state, positions, canvasSize, scale, offsetX, offsetY) }) { FitScreenIcon() }
            TooltipIconButton("Refresh", viewModel::refresh) { RefreshIcon() }
        }
        Spacer(Modifier.height(Spacing.xs))
        Box(Modifier.fillMaxWidth().weight(1f).padding(bottom = Spacing.md), contentAlignment = Alignment.Center) {
            // The spinner only shows when there is nothing to draw; an error takes priority over
            // existing nodes and replaces the graph.
            when {
                state.isLoading && state.nodes.isEmpty() -> CircularProgressIndicator()
                state.error != null -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(state.error.orEmpty(), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(Spacing.sm))
                    OutlinedButton(onClick = viewModel::refresh, shape = MaterialTheme.shapes.small) { Text("Try again") }
                }
                state.nodes.isEmpty() -> Text(
                    "No pages yet. Write a page and it shows up here.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                else -> GraphCanvas(state, positions, scale, offsetX, offsetY, hoverViewport, { canvasSize = it }, viewModel::open)
            }
        }
    }
}

@Composable
private fun GraphCanvas(
    state: GraphState,
    positions: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Offset>,
    scale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
    hoverViewport: androidx.compose.runtime.MutableState<Offset?>,
    onSize: (IntSize) -> Unit,
    onNodeTap: (String) -> Unit,
) {
    val measurer = rememberTextMeasurer()
    val structure = MaterialTheme.colorScheme.outlineVariant
    val reference = MaterialTheme.colorScheme.primary.copy(alpha = 0.55f)
    val ring = MaterialTheme.colorScheme.surface
    val labelColor = MaterialTheme.colorScheme.onSurface
    Canvas(
        Modifier
            .fillMaxSize()
            .onSizeChanged(onSize)
            .pointerInput(state) {
                // Keyed on state so the handler restarts with the current node list; positions and
                // the float states are snapshot holders, so their values are read live.
                awaitEachGesture { handleGraphTapGestures(positions, onNodeTap, offsetX, scale, offsetY, state) }
            }
            .pointerInput(Unit) { awaitPointerEventScope { trackGraphHover(hoverViewport) } }
            .pointerInput(Unit) { awaitPointerEventScope { handleScrollZoom(scale, offsetX, offsetY, ::zoomAt) } },
    ) {
        val hovered = hoverViewport.value?.let {
            // Inverse of the transform below: a graph point p is drawn at offset + p * scale, so
            // (viewport - offset) / scale gives the graph point under the pointer.
            nodeAt(state, positions, Offset((it.x - offsetX.floatValue) / scale.floatValue, (it.y - offsetY.floatValue) / scale.floatValue))
        }
        withTransform({
            translate(offsetX.floatValue, offsetY.floatValue)
            scale(scale.floatValue, scale.floatValue, Offset.Zero)
        }) {
            for (e in state.edges) {
                // Edges whose endpoint has no entry in positions are skipped, not drawn to a
                // default point.
                val a = positions[e.sourcePageId] ?: continue
                val b = positions[e.targetPageId] ?: continue
                val color = if (e.kind == EdgeKind.STRUCTURE) structure else reference
                // Dividing by scale cancels the zoom transform, so lines stay 2.25 px (structure)
                // or 3 px (reference) on screen at any zoom.
                drawLine(color, a, b, strokeWidth = (if (e.kind == EdgeKind.STRUCTURE) 1.5f else 2f) / scale.floatValue * 1.5f)
            }
            for (n in state.nodes) {
                // positions is filled by an effect after composition, so a new node can be drawn
                // once before it has an entry; its layout point is used for that frame.
                val at = positions[n.pageId] ?: Offset(n.x, n.y)
                // mod, unlike %, never returns a negative result, so a negative colorIndex still
                // picks a valid colour.
                val color = NotebookColors[n.colorIndex.mod(NotebookColors.size)]
                val r = nodeRadius(n)
                drawCircle(color, r, at)
                // This width is in graph units, so the ring gets thicker as you zoom in.
                drawCircle(ring, r, at, style = Stroke(width = if (n == hovered) 4f else 2f))
                // Hub names always show; a page title shows on hover or once zoomed in.
                if (n.kind == NodeKind.NOTEBOOK || n == hovered || scale.floatValue >= 1.2f) {
                    val text = measurer.measure(
                        n.title,
                        TextStyle(color = labelColor, fontSize = if (n.kind == NodeKind.NOTEBOOK) 15.sp else 12.sp),
                        maxLines = 1,
                    )
                    // Centres the label under the node, 4 graph units below the circle's edge.
                    drawText(text, topLeft = Offset(at.x - text.size.width / 2f, at.y + r + 4f))
                }
            }
        }
    }
}

/** Scales by [factor] (kept within 0.25..4) about the viewport point ([px], [py]). */
private fun zoomAt(scale: MutableFloatState, offsetX: MutableFloatState, offsetY: MutableFloatState, px: Float, py: Float, factor: Float) {
    val prev = scale.floatValue
    // k is taken from the clamped scale, so at a limit k is 1 and the pan does not drift.
    scale.floatValue = (prev * factor).coerceIn(0.25f, 4f)
    val k = scale.floatValue / prev
    // Keeps the graph point under (px, py) fixed. Example: scale 1, offset 0, px 100, factor 2
    // gives scale 2 and offset 100 - 100*2 = -100; graph x 100 then draws at -100 + 100*2 = 100,
    // where it was.
    offsetX.floatValue = px - (px - offsetX.floatValue) * k
    offsetY.floatValue = py - (py - offsetY.floatValue) * k
}

/** Scales and pans so every node fits the canvas, never past 1.5x. */
private fun fit(
    state: GraphState,
    positions: Map<String, Offset>,
    size: IntSize,
    scale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
) {
    // Also guards minOf, which throws on an empty list.
    if (state.nodes.isEmpty() || size.width == 0 || size.height == 0) return
    val points = state.nodes.map { positions[it.pageId] ?: Offset(it.x, it.y) }
    // The margin in graph units around the outermost nodes also gives a lone node a 120-unit box,
    // so no division is by zero.
    val pad = 60f
    val minX = points.minOf { it.x } - pad
    val maxX = points.maxOf { it.x } + pad
    val minY = points.minOf { it.y } - pad
    val maxY = points.maxOf { it.y } + pad
    // The 0.25 floor wins over fitting, so a very wide graph stays at 0.25 and overflows evenly on
    // both sides.
    val s = minOf(size.width / (maxX - minX), size.height / (maxY - minY), 1.5f).coerceIn(0.25f, 4f)
    scale.floatValue = s
    // Centres the padded box. Example: x from 0 to 280 gives box -60..340 (400 wide); on an 800-px
    // canvas s = min(2, 1.5) = 1.5 and offsetX = (800 - 600)/2 + 90 = 190. The box then spans
    // 100..700.
    offsetX.floatValue = (size.width - (maxX - minX) * s) / 2f - minX * s
    offsetY.floatValue = (size.height - (maxY - minY) * s) / 2f - minY * s
}

/**
 * The four header icons differ only in glyph; each uses the onSurfaceVariant tint and has no
 * content description of its own.
 */
@Composable
private fun RemoveIcon() {
    Icon(Icons.Outlined.Remove, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
private fun AddIcon() {
    Icon(Icons.Outlined.Add, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
private fun FitScreenIcon() {
    Icon(Icons.Outlined.FitScreen, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
private fun RefreshIcon() {
    Icon(Icons.Outlined.Refresh, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
}
