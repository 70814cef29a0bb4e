package com.tordetia.app.ui.editor.canvas

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.tordetia.app.ink.InkWords
import com.tordetia.app.ui.editor.EditorViewModel
import com.tordetia.app.util.ColorHex
import com.tordetia.app.util.PaperTheme

@Composable
fun FreeformCanvas(viewModel: EditorViewModel) {
    val settings by viewModel.settings.collectAsState()
    var focusedBoxId by remember { mutableStateOf<String?>(null) }
    var pendingFocusBoxId by remember { mutableStateOf<String?>(null) }
    var editorSize by remember { mutableStateOf(IntSize.Zero) }
    var spaceHeld by remember { mutableStateOf(false) }

    val camera = viewModel.camera
    val boxes = viewModel.boxes
    val current = viewModel.currentStroke
    val dark = isSystemInDarkTheme()
    val paper = PaperTheme.resolve(settings.paperStyle, dark)
    // Typing on tap is on only for ruled or patterned paper whose colours are not in the dark set;
    // plain paper never creates boxes on tap.
    val typeMode = paper.style != PaperTheme.Style.PLAIN &&
        paper.colors.id !in PaperTheme.DARK_IDS
    val strokeColors = viewModel.strokeDisplayColors(dark)
    val textLayoutResults = remember { mutableMapOf<String, TextLayoutResult>() }

    val inkColor = MaterialTheme.colorScheme.onSurface
    val highlightColor = MaterialTheme.colorScheme.primary
    val boxBorder = MaterialTheme.colorScheme.outline
    val unreadableColor = MaterialTheme.colorScheme.error

    // Children of this layer draw in canvas units; the camera scales and pans them.
    val worldLayer = Modifier.graphicsLayer {
        // Scale pivots on the top-left corner, so a canvas point p lands on screen at p * scale +
        // offset, the mapping the camera works with.
        transformOrigin = TransformOrigin(0f, 0f)
        scaleX = camera.scale
        scaleY = camera.scale
        translationX = camera.offsetX
        translationY = camera.offsetY
    }

    val size = editorSize
    // This also runs for the first size, which is IntSize.Zero until layout reports a real one.
    LaunchedEffect(size) {
        viewModel.onViewportResized(size)
    }

    // A newly created box takes focus once it is part of the box list.
    val pending = pendingFocusBoxId
    LaunchedEffect(pending) {
        // Focus moves only once the new id is in the box list; until then the id stays pending.
        if (pending != null && viewModel.boxes.any { it.id == pending }) {
            focusedBoxId = pending
            viewModel.onBoxFocused(pending)
            pendingFocusBoxId = null
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .onSizeChanged { editorSize = it }
            .onPreviewKeyEvent { event ->
                if (event.key == Key.Spacebar) {
                    // Space down starts pan mode and any other space event ends it; returning true
                    // keeps the space key from reaching the text fields.
                    spaceHeld = event.type == KeyEventType.KeyDown
                    true
                } else {
                    false
                }
            }
            .pointerInput(typeMode) {
                detectTapGestures { pos ->
                    if (typeMode && !spaceHeld) {
                        // The id returned by addTextBox is focused by the pending-focus effect,
                        // not here. Taps while space is held never create a box.
                        pendingFocusBoxId = viewModel.addTextBox(camera.toWorld(pos))
                    }
                }
            }
            .pointerInput(Unit) {
                detectDragGestures { change, drag ->
                    if (spaceHeld) {
                        // Drags are consumed only while panning, so other drags still reach other
                        // handlers.
                        change.consume()
                        viewModel.panBy(drag)
                    }
                }
            }
    ) {
        Canvas(modifier = Modifier.fillMaxSize().then(worldLayer)) {
            if (typeMode) {
                drawPaperBackground(camera, paper)
                drawTypeRules(camera)
            } else if (paper.style == PaperTheme.Style.PLAIN) {
                drawGrid(camera)
            } else {
                drawPaper(camera, paper)
            }
            drawPageEdges(camera)
            drawConnectors(viewModel, boxes, inkColor, highlightColor)
            drawMoveHandles(boxes, boxBorder, camera.scale)
            drawConnectorPreview(viewModel, boxes, highlightColor, camera.scale)
            drawAlignGuides(viewModel, camera, highlightColor)

            // Stroke widths are given in dp on screen, so they are divided by the camera scale.
            viewModel.inkStrokes.forEach { stroke ->
                val base = strokeColors[stroke] ?: inkColor
                val color = if (stroke.highlighter) base.copy(alpha = 0.32f) else base
                // Dividing by the scale cancels the layer's zoom, so a 3 dp stroke at scale 2 is
                // drawn 1.5 units wide and still shows as 3 dp.
                drawInkStroke(stroke.points, color, stroke.widthDp.dp.toPx() / camera.scale)
            }

            // Ink that could not be read is redrawn in the warning color inside a dashed frame.
            viewModel.unreadableInk.forEach { group ->
                group.forEach { stroke ->
                    drawInkStroke(
                        stroke.points,
                        unreadableColor.copy(alpha = 0.85f),
                        (stroke.widthDp + 1.5f).dp.toPx() / camera.scale
                    )
                }
                // Bounds are read as left, top, right, bottom; the padding is 8 dp on screen at
                // any zoom.
                val b = InkWords.bounds(group)
                val pad = 8.dp.toPx() / camera.scale
                drawRoundRect(
                    color = unreadableColor.copy(alpha = 0.9f),
                    topLeft = Offset(b[0] - pad, b[1] - pad),
                    size = Size(b[2] - b[0] + 2f * pad, b[3] - b[1] + 2f * pad),
                    cornerRadius = CornerRadius(6.dp.toPx() / camera.scale),
                    style = Stroke(
                        width = 1.5.dp.toPx() / camera.scale,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 5f), 0f)
                    )
                )
            }

            if (current.isNotEmpty()) {
                // A missing or unparseable hex colour falls back to the theme ink colour.
                val liveBase = viewModel.inkColorHex?.let { hex ->
                    runCatching { Color(ColorHex.parse(hex)) }.getOrNull()
                } ?: inkColor
                val highlighting = viewModel.inkTool == EditorViewModel.InkTool.HIGHLIGHTER
                // The highlighter's live width is a fixed 22 dp and ignores the chosen ink width.
                val liveWidth = if (highlighting) 22f else viewModel.inkWidthDp
                drawInkStroke(
                    current,
                    if (highlighting) liveBase.copy(alpha = 0.32f) else liveBase,
                    liveWidth.dp.toPx() / camera.scale
                )
            }

            viewModel.boxDragGuide?.let { guide ->
                drawDashedRect(
                    guide.x,
                    guide.y,
                    guide.x + guide.width,
                    guide.y + guide.height,
                    highlightColor,
                    2.dp.toPx() / camera.scale
                )
            }

            viewModel.eraserCursor?.let { ring ->
                drawCircle(
                    color = highlightColor.copy(alpha = 0.6f),
                    radius = 14f,
                    center = ring,
                    style = Stroke(2.dp.toPx() / camera.scale)
                )
            }
        }

        // Box editors sit above the canvas drawing and share the same camera transform.
        boxes.forEach { box ->
            CanvasBoxEditor(
                box = box,
                viewModel = viewModel,
                focused = box.id == focusedBoxId,
                modifier = worldLayer,
                onFocused = {
                    focusedBoxId = it
                    viewModel.onBoxFocused(it)
                },
                onTextLayout = { id, layout ->
                    textLayoutResults[id] = layout
                }
            )
        }

        if (focusedBoxId != null) {
            BoxActionBar(
                onDelete = { focusedBoxId?.let(viewModel::removeBox) }
            )
            // The shape picker appears only when the focused box is minimized.
            val semiBox = boxes.firstOrNull { it.id == focusedBoxId && it.isMinimized }
            if (semiBox != null) {
                MinimizedShapePicker(
                    selected = semiBox.minimizedShape,
                    onSelect = { viewModel.setMinimizedShape(semiBox.id, it) }
                )
            }
        }
    }
}
