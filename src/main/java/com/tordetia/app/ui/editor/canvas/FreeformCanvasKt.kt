package com.tordetia.app.ui.editor.canvas

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.tordetia.app.ui.editor.EditorViewModel
import com.tordetia.app.util.ColorHex
import com.tordetia.app.util.ConnectorGeometry
import com.tordetia.app.util.PaperTheme

const val ERASER_RING_RADIUS_PX = 14f

@Composable
fun FreeformCanvas(
    viewModel: EditorViewModel,
) {
    val boxes = viewModel.boxes
    val settings by viewModel.settings.collectAsState()
    // Settings may be null; resolve then receives null style and tone.
    val paper = remember(settings) { PaperTheme.resolve(settings?.paperStyle, settings?.paperTone) }
    val dark = paper.tone == PaperTheme.Tone.DARK
    val inkColor = if (dark) Color(0xFFE6E9F0) else MaterialTheme.colorScheme.primary
    val highlightColor = MaterialTheme.colorScheme.tertiary
    val boxBorder = MaterialTheme.colorScheme.outlineVariant
    val boxFocusBorder = MaterialTheme.colorScheme.primary

    val density = LocalDensity.current
    val writingMode = viewModel.writingMode
    // A null writing mode counts as neither type nor handwriting, so the base style is used.
    val typeStyle = writingMode != null && !writingMode.handwriting
    val baseTextStyle = MaterialTheme.typography.bodyLarge.copy(
        color = if (dark) Color(0xFFE6E9F0) else MaterialTheme.colorScheme.onSurface
    )
    val boxTextStyle = if (typeStyle) {
        // The pixel sizes are converted to sp. With Trim.None, the first and last lines also keep
        // the full 44 px line height.
        baseTextStyle.copy(
            fontSize = with(density) { 22.88f.toSp() },
            lineHeight = with(density) { 44f.toSp() },
            lineHeightStyle = LineHeightStyle(
                alignment = LineHeightStyle.Alignment.Bottom,
                trim = LineHeightStyle.Trim.None,
            ),
        )
    } else {
        baseTextStyle
    }
    val cursorBrush = SolidColor(MaterialTheme.colorScheme.primary)
    // Gesture code works in pixels, so these dp sizes are converted once per composition.
    val defaultBoxWidthPx = with(density) { 250.dp.toPx() }
    val defaultBoxHeightPx = with(density) { 56.dp.toPx() }
    val resizeHandlePx = with(density) { 24.dp.toPx() }
    val minBoxWidthPx = with(density) { 80.dp.toPx() }
    val minBoxHeightPx = with(density) { 40.dp.toPx() }
    val textPaddingXPx = with(density) { 8.dp.toPx() }
    val textPaddingYPx = with(density) { 4.dp.toPx() }
    val camera = viewModel.camera.value

    val focusedBoxId = remember { mutableStateOf<String?>(null) }
    val pendingFocusBoxId = remember { mutableStateOf<String?>(null) }
    val focusRequesters = remember { mutableMapOf<String, FocusRequester>() }
    val currentStroke = remember { mutableStateListOf<Offset>() }
    val textLayoutResults = remember { mutableMapOf<String, TextLayoutResult>() }
    val editorSize = remember { mutableStateOf(IntSize.Zero) }
    val spaceHeld = remember { mutableStateOf(false) }

    // Focus a freshly placed text box on the frame after it joins the tree.
    LaunchedEffect(pendingFocusBoxId.value) {
        if (pendingFocusBoxId.value != null) {
            // Waiting one frame lets the new box's FocusRequester attach before focus is
            // requested.
            withFrameNanos { }
            requestFocusIfAttached(focusRequesters, pendingFocusBoxId.value!!)
            // Clearing the id resets the effect key, so a later request for the same id runs the
            // effect again.
            pendingFocusBoxId.value = null
        }
    }

    // Both world layers share this transform, so the ink and the text boxes stay aligned under pan
    // and zoom.
    val cameraTransform = Modifier.graphicsLayer { camera.applyTo(this) }

    // Adopt the measured page width and re-fit the camera whenever the editor size changes.
    LaunchedEffect(editorSize.value) {
        // Width is zero before the first measurement, so nothing is sent to the view model until a
        // real size exists.
        if (editorSize.value.width > 0) {
            viewModel.setViewportWidth(editorSize.value.width)
            viewModel.fitCameraToPage(editorSize.value.width)
        }
    }

    // Each stroke's own colour, parsed once per strokes list; null when unset or unparsable.
    val errorColor = MaterialTheme.colorScheme.error
    // The key is a copy of the strokes list, so adding or removing a stroke makes it compare
    // unequal and the colours are parsed again.
    val strokeColors = remember(viewModel.inkStrokes.toList()) {
        viewModel.inkStrokes.associateWith { stroke ->
            stroke.colorHex?.let { hex ->
                runCatching { Color(ColorHex.parse(hex)) }.getOrNull()
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .clipToBounds()
            .onSizeChanged { editorSize.value = it },
    ) {
        // Ink layer, drawn in world coordinates under the camera transform.
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .then(cameraTransform)
                .testTag("canvas_ink_layer"),
        ) {
            // Paper is drawn first, so connectors and ink sit on top of it.
            drawPaper(paper, camera)
            // Connectors behind ink.
            val boxById = boxes.associateBy { it.id }
            viewModel.connectors.forEach { connector ->
                val from = boxById[connector.fromBoxId] ?: return@forEach
                val to = boxById[connector.toBoxId] ?: return@forEach
                // A connector touching a minimized box is hidden.
                if (from.minimized || to.minimized) return@forEach
                val (p1, p2) = ConnectorGeometry.endpoints(from, to)
                drawLine(
                    color = if (connector.id == viewModel.selectedConnectorId) highlightColor else boxBorder,
                    start = p1,
                    end = p2,
                    strokeWidth = 2f,
                )
            }
            strokeColors.forEach { (stroke, color) ->
                drawInkStroke(stroke, color ?: (if (typeStyle) boxBorder else inkColor), errorColor)
            }
            // A single point forms no segment, so the live stroke is drawn only from two points
            // on.
            if (currentStroke.size > 1) {
                drawInkPoints(currentStroke, if (typeStyle) boxBorder else inkColor)
            }
        }

        // World layer: the text boxes, under the camera transform.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .then(cameraTransform),
        ) {
            boxes.forEach { box ->
                CanvasTextBox(
                    box,
                    boxTextStyle,
                    cursorBrush,
                    focusedBoxId.value,
                    viewModel.activeHandwritingBoxId,
                    highlightColor,
                    boxBorder,
                    boxFocusBorder,
                    { id ->
                        focusedBoxId.value = id
                        viewModel.onBoxFocused(id)
                    },
                    viewModel::updateBoxSpans,
                    viewModel::onSelectionChange,
                    viewModel::updateBoxGeometry,
                    { id, result -> textLayoutResults[id] = result },
                    viewModel::onLinkTap,
                    viewModel,
                    focusRequesters,
                    typeStyle,
                )
            }
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .onPreviewKeyEvent { event ->
                    if (event.key == Key.Spacebar) {
                        // KeyUp sets this back to false, so the flag tracks whether space is
                        // currently held.
                        spaceHeld.value = event.type == KeyEventType.KeyDown
                    }
                    false // never consume, so typing still reaches the text field
                }
                .pointerInput(viewModel) {
                    // Two-finger pan and pinch-zoom.
                    awaitEachGesture {
                        var panning = false
                        var lastFocus = Offset.Unspecified
                        var lastSpread = 0f
                        while (true) {
                            val event = awaitPointerEvent()
                            val live = event.changes.filter { it.pressed }
                            // Fewer than two pressed pointers ends the gesture.
                            // finishCameraGesture is called only if at least one two-pointer event
                            // was seen.
                            if (live.size < 2) {
                                if (panning) {
                                    viewModel.finishCameraGesture()
                                }
                                break
                            }
                            // The focus is the centroid of the pressed pointers and the spread is
                            // their mean distance from it. With fingers at (0,0) and (100,0), the
                            // focus is (50,0) and the spread is 50; if they move to (-50,0) and
                            // (150,0), the spread becomes 100 and the zoom factor is 2.
                            val focus = live.fold(Offset.Zero) { acc, c -> acc + c.position } /
                                live.size.toFloat()
                            val spread = live.fold(0f) { acc, c ->
                                acc + (c.position - focus).getDistance()
                            } / live.size
                            // The first two-pointer event only records the baseline, so no pan or
                            // zoom happens until a second one arrives.
                            if (panning) {
                                viewModel.panByScreen(focus - lastFocus)
                                // A zero spread means the pointers coincide, and dividing by it
                                // would give an infinite or NaN zoom factor.
                                if (spread > 0f && lastSpread > 0f) {
                                    viewModel.zoomAtScreen(focus, spread / lastSpread)
                                }
                            }
                            lastFocus = focus
                            lastSpread = spread
                            panning = true
                            // Consume only once the gesture is a pan/pinch.
                            live.forEach { it.consume() }
                        }
                    }
                },
        ) {
            // Single-pointer gestures on the boxes and the empty page.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(viewModel, spaceHeld.value) {
                        awaitPointerEventScope {
                            handleSurfaceGestures(
                                viewModel = viewModel,
                                boxes = boxes,
                                currentStroke = currentStroke,
                                defaultBoxWidthPx = defaultBoxWidthPx,
                                defaultBoxHeightPx = defaultBoxHeightPx,
                                resizeHandlePx = resizeHandlePx,
                                minBoxWidthPx = minBoxWidthPx,
                                minBoxHeightPx = minBoxHeightPx,
                                focusRequesters = focusRequesters,
                                layouts = textLayoutResults,
                                textPaddingXPx = textPaddingXPx,
                                textPaddingYPx = textPaddingYPx,
                                spaceHeld = spaceHeld,
                                focusedBoxId = focusedBoxId,
                                pendingFocusBoxId = pendingFocusBoxId,
                            )
                        }
                    },
            )

            // The actions popup sits at the top centre of the focused box, or at the
            // midpoint of the selected connector, in screen space.
            val focusedBox = boxes.firstOrNull { it.id == focusedBoxId.value }
            val focusedMinimized = focusedBox?.minimized == true
            val selectedConnector = viewModel.connectors
                .firstOrNull { it.id == viewModel.selectedConnectorId }
            val anchor: Offset? = when {
                // A minimized focused box gives no anchor of its own, so the popup then appears
                // only if a connector is selected.
                focusedBox != null && !focusedBox.minimized ->
                    viewModel.camera.value.toScreen(Offset(focusedBox.x + focusedBox.width / 2f, focusedBox.y))
                selectedConnector != null -> {
                    val a = boxes.firstOrNull { it.id == selectedConnector.fromBoxId }
                    val b = boxes.firstOrNull { it.id == selectedConnector.toBoxId }
                    // If either end box of the selected connector is missing, there is no anchor
                    // and no popup.
                    if (a != null && b != null) {
                        val (pa, pb) = ConnectorGeometry.endpoints(a, b)
                        viewModel.camera.value.toScreen(Offset((pa.x + pb.x) / 2f, (pa.y + pb.y) / 2f))
                    } else {
                        null
                    }
                }
                else -> null
            }
            if (anchor != null) {
                BoxActionsPopup(
                    anchorTopCenter = anchor,
                    asIcon = focusedMinimized,
                    connecting = viewModel.connectSourceBoxId != null,
                    connectorSelected = viewModel.selectedConnectorId != null,
                    borderColorHex = focusedBox?.borderColorHex,
                    erasing = viewModel.eraserMode,
                    makePage = focusedBox?.embed == null &&
                        !viewModel.focusedBoxSelection.selection.collapsed,
                    onSetBorderColor = viewModel::setBoxBorderColor,
                    onToggleMinimize = viewModel::toggleMinimizeFocusedBox,
                    onConnect = viewModel::toggleConnectMode,
                    onDeleteConnector = viewModel::deleteSelectedConnector,
                    onToggleEraser = viewModel::toggleEraserMode,
                    onDuplicate = viewModel::duplicateFocusedBox,
                    onMakePage = viewModel::makePageFromSelection,
                    onDelete = {
                        viewModel.removeBox(focusedBoxId.value)
                        focusedBoxId.value = null
                    },
                )
            }

            // A semi-open minimized box shows as a panel above its position.
            val openId = viewModel.semiOpenBoxId
            // The panel shows only while the semi-open id names a box that is still minimized.
            val semiOpenBox = boxes.firstOrNull { it.id == openId && it.minimized }
            if (semiOpenBox != null) {
                val anchorTop = viewModel.camera.value.toScreen(
                    Offset(semiOpenBox.x + semiOpenBox.width / 2f, semiOpenBox.y),
                )
                MinimizedPanel(
                    anchorTopCenter = anchorTop,
                    shape = semiOpenBox.minimizedShape,
                    onExpand = { viewModel.expandMinimized(semiOpenBox.id) },
                    onSetShape = { viewModel.setMinimizedShape(semiOpenBox.id, it) },
                )
            }
        }

        CanvasControls(
            viewModel,
            editorSize.value,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(12.dp),
        )
    }
}
