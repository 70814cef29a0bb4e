/*
 * Renders the freeform editor: one outer box stacks an ink canvas and a text-box layer, both under
 * the same camera graphics layer, then gesture layers, popups and screen-space controls on top.
 * Each recomposition reads the view model's boxes, strokes, connectors, settings and camera, and
 * the draw helpers paint in world units, dividing widths by the camera scale so lines keep their
 * on-screen thickness. Pointer input passes through a two-finger pan and pinch layer, a wheel
 * handler and then handleSurfaceGestures, which sends each single press to panning, the focused
 * text field, resizing, moving, inking or a tap. The composable holds the focused box id, pending
 * focus, Space state, focus requesters and text layouts, and shares them with each CanvasTextBox
 * and the gesture loop. A newly placed box gets focus only through pendingFocusBoxId, one frame
 * after it joins the tree.
 */
package com.tordetia.app.ui.editor.canvas

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isTertiaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.tordetia.app.data.CanvasBox
import com.tordetia.app.ink.InkPoint
import com.tordetia.app.ink.InkWords
import com.tordetia.app.ui.editor.EditorViewModel
import com.tordetia.app.util.CanvasCamera
import com.tordetia.app.util.ColorHex
import com.tordetia.app.util.ConnectorGeometry
import com.tordetia.app.util.PATTERN_MIN_SCALE
import com.tordetia.app.util.PageLayout
import com.tordetia.app.util.PaperTheme
import com.tordetia.app.util.clampToPage
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent as AwtKeyEvent
import kotlin.math.floor
import kotlin.math.max

/**
 * Drawn unscaled as the ring radius inside the camera-transformed ink layer, so the ring's size on
 * screen follows the zoom: at scale 2 it shows as 28 px.
 */
const val ERASER_RING_RADIUS_PX = 14f

/**
 * Reads the view model's state on every recomposition, turns the density-dependent sizes into
 * pixels once per composition, and owns the focus, Space and layout state that both the text boxes
 * and the surface gesture loop read and write.
 */
@Composable
fun FreeformCanvas(
    viewModel: EditorViewModel,
) {
    val boxes = viewModel.boxes
    val settings by viewModel.settings.collectAsState()
    // Re-resolved only when the settings object changes; null settings pass null style and tone to
    // the resolver.
    val paper = remember(settings) { PaperTheme.resolve(settings?.paperStyle, settings?.paperTone) }
    val dark = paper.tone == PaperTheme.Tone.DARK
    // Dark paper gets a fixed light ink colour, because the theme primary may not stand out on a
    // dark backdrop.
    val inkColor = if (dark) Color(0xFFE6E9F0) else MaterialTheme.colorScheme.primary
    val highlightColor = MaterialTheme.colorScheme.tertiary
    val boxBorder = MaterialTheme.colorScheme.outlineVariant
    val boxFocusBorder = MaterialTheme.colorScheme.primary

    val density = LocalDensity.current
    val writingMode = viewModel.writingMode
    // A null writing mode counts as not type style, so that case keeps the plain body text and the
    // paper styles.
    val typeStyle = writingMode != null && !writingMode.handwriting
    val baseTextStyle = MaterialTheme.typography.bodyLarge.copy(
        color = if (dark) Color(0xFFE6E9F0) else MaterialTheme.colorScheme.onSurface
    )
    // The sizes are written in pixels and turned into sp through the density, so the type line
    // height stays fixed in canvas units whatever the screen density. Bottom alignment with no
    // trimming puts each line's text at the bottom of its line box.
    val boxTextStyle = if (typeStyle) {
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
    // These pixel sizes go straight to the gesture handler, which compares some of them with
    // screen-space positions.
    val defaultBoxWidthPx = with(density) { 250.dp.toPx() }
    val defaultBoxHeightPx = with(density) { 56.dp.toPx() }
    val resizeHandlePx = with(density) { 24.dp.toPx() }
    val minBoxWidthPx = with(density) { 80.dp.toPx() }
    val minBoxHeightPx = with(density) { 40.dp.toPx() }
    val textPaddingXPx = with(density) { 8.dp.toPx() }
    val textPaddingYPx = with(density) { 4.dp.toPx() }
    val camera = viewModel.camera.value

    // Set by each box's focus callback and cleared by a tap on empty space or by Delete. The
    // gesture loop reads it to choose pass-through and resize targets.
    val focusedBoxId = remember { mutableStateOf<String?>(null) }
    val pendingFocusBoxId = remember { mutableStateOf<String?>(null) }
    // Filled by the CanvasTextBox instances and read here and in the gesture handlers, so that
    // focus can move to a box by its id.
    val focusRequesters = remember { mutableMapOf<String, FocusRequester>() }
    val currentStroke = remember { mutableStateListOf<InkPoint>() }
    // Each box stores its latest text layout here under its id. The finger-tap handler receives
    // the map.
    val textLayoutResults = remember { mutableMapOf<String, TextLayoutResult>() }
    val editorSize = remember { mutableStateOf(IntSize.Zero) }
    val spaceHeld = remember { mutableStateOf(false) }
    // The space a held Space types into the focused box: true once its first space is typed,
    // false once a Space pan took that back out for the rest of the hold, null before either.
    val spaceTyped = remember { mutableStateOf<Boolean?>(null) }
    // The undo keys reach the canvas while the keyboard focus is on it or in one of its boxes; a
    // press takes the focus when it lies elsewhere (a toolbar control, or nothing).
    val canvasFocus = remember { FocusRequester() }
    // Follows hasFocus rather than isFocused, so a box inside the canvas that holds focus also
    // counts, and a press does not pull focus away from it.
    val canvasHasFocus = remember { mutableStateOf(false) }

    // Focus a freshly placed text box on the frame after it joins the tree.
    LaunchedEffect(pendingFocusBoxId.value) {
        // Keyed on the pending id, so setting it to an id starts this effect. Waiting one frame
        // lets the new box attach its FocusRequester first, and resetting the id to null lets the
        // same id trigger the effect again later.
        if (pendingFocusBoxId.value != null) {
            withFrameNanos { }
            focusRequesters.requestFocusIfAttached(pendingFocusBoxId.value!!)
            pendingFocusBoxId.value = null
        }
    }

    // Space is followed wherever the keyboard focus is (on the canvas, in a box or on a toolbar
    // control), so Space+drag pans with no box focused too. Typed characters carry no key code.
    DisposableEffect(Unit) {
        // An AWT dispatcher sees every key event of the window before Compose does, whichever
        // component holds focus. Key-typed events carry VK_UNDEFINED, so only presses and releases
        // change the held flag. Auto-repeat presses leave spaceTyped alone, because spaceHeld is
        // already true.
        val spaceKey = KeyEventDispatcher { event ->
            if (event.keyCode == AwtKeyEvent.VK_SPACE) {
                val down = event.id == AwtKeyEvent.KEY_PRESSED
                // A new hold starts with no space typed.
                if (down && !spaceHeld.value) spaceTyped.value = null
                spaceHeld.value = down
            }
            false // never consume: the focused box holds back the space a held Space types
        }
        // Registered once for the composable's lifetime and removed on dispose, so no dispatcher
        // outlives the canvas and keeps writing to its state.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(spaceKey)
        onDispose { KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(spaceKey) }
    }

    // Both world layers use this one modifier, so ink and text boxes always share the same
    // transform. The lambda uses the camera captured in this composition.
    val cameraTransform = Modifier.graphicsLayer { camera.applyTo(this) }

    // Adopt the measured page width and re-fit the camera whenever the editor size changes.
    LaunchedEffect(editorSize.value) {
        // The width is zero before the first measure, and fitting the camera to a zero-width
        // viewport is skipped.
        if (editorSize.value.width > 0) {
            viewModel.viewportWidth = editorSize.value.width.toFloat()
            viewModel.fitCameraToPage(editorSize.value.width.toFloat())
        }
    }

    // Each stroke's own colour, parsed once per strokes list; null when unset or unparsable.
    val errorColor = MaterialTheme.colorScheme.error
    // The key is a copy of the strokes list, so any change to the list parses the colours again.
    // Bad hex strings land in runCatching and become null, so those strokes use the fallback
    // colour.
    val strokeColors = remember(viewModel.inkStrokes.toList()) {
        viewModel.inkStrokes.associateWith { stroke ->
            stroke.colorHex?.let { hex ->
                runCatching { Color(ColorHex.parse(hex)) }.getOrNull()
            }
        }
    }

    // onPreviewKeyEvent sees keys on the way down, before any focused box does, so Ctrl+Z reaches
    // undo even while a box is editing. focusRequester comes before focusable so the requester
    // attaches to this box's focus target.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clipToBounds()
            .onSizeChanged { editorSize.value = it }
            .onPreviewKeyEvent { handleCanvasKey(it, viewModel) }
            .onFocusChanged { canvasHasFocus.value = it.hasFocus }
            .focusRequester(canvasFocus)
            .focusable()
    ) {
        // Ink layer, drawn in world coordinates under the camera transform.
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .then(cameraTransform)
                .testTag("canvas_ink_layer"),
        ) {
            // Type style always gets the flat background plus content-column rules. Otherwise
            // plain paper gets the dot grid and the other styles get the full paper ruling.
            if (typeStyle) {
                drawPaperBackground(camera, paper)
                drawTypeRules(camera)
            } else if (paper.style == PaperTheme.Style.PLAIN) {
                drawGrid(camera)
            } else {
                drawPaper(camera, paper)
            }
            // Drawing order sets layering: background, page edges, connectors, move handles,
            // connector preview, guides, saved ink, unreadable ink, the live stroke, then
            // overlays.
            drawPageEdges(camera)
            // Connectors behind ink.
            drawConnectors(viewModel, boxes, inkColor, highlightColor)
            drawMoveHandles(boxes, boxBorder, camera.scale)
            drawConnectorPreview(viewModel, boxes, highlightColor, camera.scale)
            drawAlignGuides(viewModel, camera, highlightColor)

            // Stroke widths are given in dp on screen, so they are divided by the camera scale.
            viewModel.inkStrokes.forEach { stroke ->
                val base = strokeColors[stroke] ?: (if (typeStyle) boxBorder else inkColor)
                // A highlighter keeps the stroke colour at 32% alpha, so text and ink under it
                // stay visible.
                val color = if (stroke.highlighter) base.copy(alpha = 0.32f) else base
                // Example: a 3 dp stroke at density 2 is 6 px. At scale 2 that becomes 3 world
                // units, which the layer scales back to 6 px on screen.
                drawInkStroke(stroke.points, color, stroke.widthDp.dp.toPx() / camera.scale)
            }

            // Ink that could not be read is redrawn in the warning color inside a dashed frame.
            viewModel.unreadableInk.forEach { group ->
                group.forEach { stroke ->
                    drawInkStroke(
                        stroke.points,
                        errorColor.copy(alpha = 0.85f),
                        (stroke.widthDp + 1.5f).dp.toPx() / camera.scale
                    )
                }
                // The bounds are used as left, top, right, bottom. The frame grows by 8 dp of
                // screen space on every side, divided by the scale.
                val b = InkWords.bounds(group)
                val pad = 8.dp.toPx() / camera.scale
                drawRoundRect(
                    color = errorColor.copy(alpha = 0.9f),
                    topLeft = Offset(b[0] - pad, b[1] - pad),
                    size = Size(b[2] - b[0] + 2f * pad, b[3] - b[1] + 2f * pad),
                    cornerRadius = CornerRadius(6.dp.toPx() / camera.scale),
                    style = Stroke(
                        width = 1.5.dp.toPx() / camera.scale,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 5f), 0f)
                    )
                )
            }

            // A single point cannot make a segment, so the live stroke is drawn only once it has
            // two points.
            if (currentStroke.size > 1) {
                // The live stroke uses the tool's current colour and width rather than a saved
                // stroke's. The highlighter always uses its fixed width, whatever width is
                // selected.
                val liveBase = viewModel.inkColorHex?.let { hex ->
                    runCatching { Color(ColorHex.parse(hex)) }.getOrNull()
                } ?: (if (typeStyle) boxBorder else inkColor)
                val highlighting = viewModel.inkTool == EditorViewModel.InkTool.HIGHLIGHTER
                val liveWidth = if (highlighting) EditorViewModel.HIGHLIGHTER_WIDTH_DP else viewModel.inkWidthDp
                drawInkStroke(
                    currentStroke,
                    if (highlighting) liveBase.copy(alpha = 0.32f) else liveBase,
                    liveWidth.dp.toPx() / camera.scale
                )
            }

            // The guide box is given in world coordinates, so it sits directly in the transformed
            // layer.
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

            // The cursor position is in world coordinates. Only the ring's stroke width is scaled
            // back, not its radius.
            viewModel.eraserCursor?.let { ring ->
                drawCircle(
                    color = highlightColor.copy(alpha = 0.6f),
                    radius = ERASER_RING_RADIUS_PX,
                    center = ring,
                    style = Stroke(2.dp.toPx() / camera.scale)
                )
            }
        }

        // World layer: the text boxes, under the camera transform.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .then(cameraTransform),
        ) {
            // The focus callback updates the local id before telling the view model, so this
            // composable and the gesture loop see the new focus at once.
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
                    spaceHeld,
                    spaceTyped,
                )
            }
        }

        // These layers come after the text layer, so they sit above it and get presses that would
        // otherwise reach the text fields. The two-finger layer wraps the single-pointer surface.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(viewModel) {
                    // Two-finger pan and pinch-zoom.
                    awaitEachGesture {
                        // State for one two-finger gesture: whether a baseline frame exists, and
                        // the last centroid and spread.
                        var panning = false
                        var lastFocus = Offset.Unspecified
                        var lastSpread = 0f
                        while (true) {
                            val event = awaitPointerEvent()
                            val live = event.changes.filter { it.pressed }
                            // The gesture ends as soon as fewer than two pointers are down. The
                            // camera is clamped only if at least one two-finger frame was seen.
                            if (live.size < 2) {
                                if (panning) {
                                    viewModel.finishCameraGesture()
                                }
                                break
                            }
                            // Example: fingers at (0,0) and (100,0) give a focus of (50,0) and a
                            // spread of 50. A next frame at (0,0) and (200,0) gives (100,0) and
                            // 100, which pans by 50 and zooms by 2 about the new focus.
                            val focus = live.fold(Offset.Zero) { acc, c -> acc + c.position } /
                                live.size.toFloat()
                            val spread = live.fold(0f) { acc, c ->
                                acc + (c.position - focus).getDistance()
                            } / live.size
                            // The first two-finger frame only records the baseline, so the camera
                            // never jumps toward the fingers' starting centroid.
                            if (panning) {
                                viewModel.panCameraBy(focus.x - lastFocus.x, focus.y - lastFocus.y)
                                // Checking that both spreads are positive prevents a division by
                                // zero when the fingers touch at the same point.
                                if (spread > 0f && lastSpread > 0f) {
                                    viewModel.zoomCameraAt(focus, spread / lastSpread)
                                }
                            }
                            lastFocus = focus
                            lastSpread = spread
                            panning = true
                            // Consume only once the gesture is a pan/pinch.
                            live.forEach { it.consume() }
                        }
                    }
                }
                .pointerInput(viewModel) {
                    // Wheel pans, Shift+wheel pans sideways and Ctrl+wheel zooms at the cursor.
                    awaitPointerEventScope { freeformMouseWheel(viewModel) }
                },
        ) {
            // Single-pointer gestures on the boxes and the empty page.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(viewModel, spaceHeld.value) {
                        // Keying on spaceHeld.value restarts this loop whenever Space is pressed
                        // or released, and any gesture in progress is cancelled with it.
                        awaitPointerEventScope {
                            handleSurfaceGestures(
                                takeKeyboardFocus = {
                                    if (!canvasHasFocus.value) canvasFocus.requestFocus()
                                },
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
                                spaceTyped = spaceTyped,
                                focusedBoxId = focusedBoxId,
                                pendingFocusBoxId = pendingFocusBoxId,
                            )
                        }
                    },
            )

            // The actions popup sits at the top centre of the focused box, or at the
            // midpoint of the selected connector, in screen space.
            val focusedBox = boxes.firstOrNull { it.id == focusedBoxId.value }
            // The popup anchor has a priority order: a focused box that is not minimized, then the
            // selected connector's midpoint. A focused minimized box with no selected connector
            // gets no popup.
            val focusedMinimized = focusedBox?.minimized == true
            val selectedConnector = viewModel.connectors
                .firstOrNull { it.id == viewModel.selectedConnectorId }
            val anchor: Offset? = when {
                focusedBox != null && !focusedBox.minimized ->
                    viewModel.camera.value.toScreen(Offset(focusedBox.x + focusedBox.width / 2f, focusedBox.y))
                selectedConnector != null -> {
                    val a = boxes.firstOrNull { it.id == selectedConnector.fromBoxId }
                    val b = boxes.firstOrNull { it.id == selectedConnector.toBoxId }
                    // A connector whose box has been removed has no endpoints, so the popup is
                    // hidden.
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
                // makePageEnabled needs a non-collapsed selection and a box with no embed. With no
                // focused box the embed test passes, so only the selection decides.
                BoxActionsPopup(
                    anchor = anchor,
                    minimized = focusedMinimized,
                    connectActive = viewModel.connectSourceBoxId != null,
                    showDeleteLine = viewModel.selectedConnectorId != null,
                    borderColorHex = focusedBox?.borderColorHex,
                    eraserActive = viewModel.eraserMode,
                    makePageEnabled = focusedBox?.embed == null &&
                        !viewModel.focusedBoxSelection.selection.collapsed,
                    onSetBorderColor = viewModel::setBoxBorderColor,
                    onToggleMinimize = viewModel::toggleMinimizeFocusedBox,
                    onToggleConnect = viewModel::toggleConnectMode,
                    onDeleteLine = viewModel::deleteSelectedConnector,
                    onToggleEraser = viewModel::toggleEraserMode,
                    onDuplicate = viewModel::duplicateFocusedBox,
                    onMakePage = viewModel::makePageFromSelection,
                    onDeleteBox = {
                        focusedBoxId.value?.let(viewModel::removeBox)
                        focusedBoxId.value = null
                    },
                )
            }

            // A semi-open minimized box shows as a panel above its position.
            val openId = viewModel.semiOpenBoxId
            // The panel shows only while the semi-open box is still minimized, so expanding the
            // box hides the panel without clearing the id.
            val semiOpenBox = boxes.firstOrNull { it.id == openId && it.minimized }
            if (semiOpenBox != null) {
                val anchorTop = viewModel.camera.value.toScreen(
                    Offset(semiOpenBox.x + semiOpenBox.width / 2f, semiOpenBox.y),
                )
                MinimizedPanel(
                    anchor = anchorTop,
                    current = semiOpenBox.minimizedShape,
                    onExpand = { viewModel.expandMinimized(semiOpenBox.id) },
                    onShape = { viewModel.setMinimizedShape(semiOpenBox.id, it) },
                )
            }
        }

        // The controls and minimap sit outside the camera layers, so they stay in screen space.
        // They get the measured editor size.
        CanvasControls(
            viewModel,
            editorSize.value,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(12.dp),
        )

        CanvasMiniMap(
            viewModel,
            editorSize.value,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(12.dp),
        )
    }
}

/** Children of a layer with this transform draw in canvas units; the camera scales and pans them. */
internal fun CanvasCamera.applyTo(layer: GraphicsLayerScope) {
    // With the origin at the top-left, screen = world × scale + offset. For example, world
    // (100,50) at scale 2 with offset (10,20) lands at (210,120).
    val camera = this
    with(layer) {
        transformOrigin = TransformOrigin(0f, 0f)
        scaleX = camera.scale
        scaleY = camera.scale
        translationX = camera.offsetX
        translationY = camera.offsetY
    }
}

/** Ends a pinch: the page, and any boxes beside it, is kept horizontally on screen. */
private fun EditorViewModel.finishCameraGesture() {
    // With no boxes the extents fall back to 0 and PageLayout.WIDTH across and 0 at the top, so
    // only the page itself is taken into account.
    setCamera(
        camera.value.clampToPage(
            viewportWidth,
            boxes.minOfOrNull { it.x } ?: 0f,
            boxes.maxOfOrNull { it.x + it.width } ?: PageLayout.WIDTH,
            boxes.minOfOrNull { it.y } ?: 0f,
        ),
    )
}

/** Ctrl+Z undoes the page's last edit; Ctrl+Shift+Z and Ctrl+Y redo, as Edit → Undo and Redo do. */
private fun handleCanvasKey(event: KeyEvent, viewModel: EditorViewModel): Boolean {
    // Only key-down with Ctrl (and no Alt) is handled; every other key goes on to the boxes.
    if (event.type != KeyEventType.KeyDown || !event.isCtrlPressed || event.isAltPressed) return false
    // Returning true consumes the key, so a focused box never handles these itself. Y does not
    // test Shift, so Ctrl+Shift+Y also redoes.
    return when (event.key) {
        Key.Y -> { viewModel.redo(); true }
        Key.Z -> { if (event.isShiftPressed) viewModel.redo() else viewModel.undo(); true }
        else -> false
    }
}

/**
 * Handles one press at a time. The branches are tried in a fixed order: pan, pass-through to the
 * focused text field, resize, move strip, ink, pinch, tap. Each handler runs until its gesture
 * ends before the loop waits for the next press, so one press never starts two actions.
 */
private suspend fun AwaitPointerEventScope.handleSurfaceGestures(
    takeKeyboardFocus: () -> Unit,
    viewModel: EditorViewModel,
    boxes: List<CanvasBox>,
    currentStroke: MutableList<InkPoint>,
    defaultBoxWidthPx: Float,
    defaultBoxHeightPx: Float,
    resizeHandlePx: Float,
    minBoxWidthPx: Float,
    minBoxHeightPx: Float,
    focusRequesters: Map<String, FocusRequester>,
    layouts: Map<String, TextLayoutResult>,
    textPaddingXPx: Float,
    textPaddingYPx: Float,
    spaceHeld: MutableState<Boolean>,
    spaceTyped: MutableState<Boolean?>,
    focusedBoxId: MutableState<String?>,
    pendingFocusBoxId: MutableState<String?>,
) {
    while (true) {
        val ev = awaitPointerEvent()
        // Moves, releases and presses that another handler already consumed carry no new
        // unconsumed down, so the loop skips them.
        val down = ev.changes.firstOrNull { it.changedToDown() && !it.isConsumed }
            ?: continue
        // Every press takes keyboard focus first, even one that is later panned or inked, so
        // Ctrl+Z keeps working after toolbar clicks.
        takeKeyboardFocus()

        // Middle-button (or Space+primary drag, desktop) pans the canvas
        if (down.type == PointerType.Mouse &&
            (ev.buttons.isTertiaryPressed ||
                (spaceHeld.value && ev.buttons.isPrimaryPressed))
        ) {
            // Panning is checked before every other branch, so a middle-button or Space drag
            // never inks, resizes or moves a box, and a space the held Space typed is taken back.
            spaceTyped.value = false
            // Space-drag panning applies only to mouse presses, so a held Space does not change
            // touch or stylus input.
            handleMousePan(down, viewModel)
            continue
        }

        // A stylus that inks skips this check. Any other pointer landing
        // inside the focused box, away from its resize handle and edge
        // band, is left to the text field.
        val stylusInks = down.type == PointerType.Stylus &&
            viewModel.writingMode?.handwriting != false
        if (!stylusInks) {
            val focusedEditor = focusedBoxId.value?.let { focusedId ->
                boxes.firstOrNull { it.id == focusedId }
            }
            // Pass-through is skipped in eraser mode, in connect mode and for minimized or embed
            // boxes, where presses inside the box belong to those tools.
            if (focusedEditor != null &&
                !viewModel.eraserMode &&
                !focusedEditor.minimized &&
                focusedEditor.embed == null &&
                viewModel.connectSourceBoxId == null
            ) {
                val editorWorld = viewModel.camera.value.toWorld(down.position)
                // The bounds are inclusive, so a press exactly on the box border counts as inside.
                val insideEditor = editorWorld.x >= focusedEditor.x &&
                    editorWorld.x <= focusedEditor.x + focusedEditor.width &&
                    editorWorld.y >= focusedEditor.y &&
                    editorWorld.y <= focusedEditor.y + focusedEditor.height
                // The handle is tested in screen space, as the resize check below, and the edge
                // band in world units, as the tap's wiring band, so a press there falls through to
                // resize or wiring.
                val insideSpecialZone = insideEditor && (
                    isInResizeHandle(down.position, viewModel.camera.value.toScreenBox(focusedEditor), resizeHandlePx) ||
                        isInEdgeBand(editorWorld, focusedEditor, EDGE_BAND_PX)
                    )
                // The text field lies under this layer and never gets the press, so a press inside
                // the focused editor gives it back the keyboard focus (a toolbar control may have
                // taken it) instead of inking or moving the box; the caret stays where it was.
                if (insideEditor && !insideSpecialZone) {
                    // The press is not consumed, so the next iteration waits for a fresh down.
                    focusRequesters.requestFocusIfAttached(focusedEditor.id)
                    continue
                }
            }
        }

        // Resize handle of the focused box first, then the move strip of
        // any box, both tested in screen space.
        val resizeTarget = focusedBoxId.value?.let { focusedId ->
            boxes.firstOrNull {
                it.id == focusedId &&
                    isInResizeHandle(
                        down.position,
                        viewModel.camera.value.toScreenBox(it),
                        resizeHandlePx
                    )
            }
        }
        // Screen-space tests keep the strip and handle the same size on screen at any zoom.
        val cam = viewModel.camera.value
        // Boxes are checked in list order, so when move strips overlap the earlier box wins. A
        // resize target, when present, takes precedence below.
        val stripTarget = boxes.firstOrNull {
            val sb = cam.toScreenBox(it)
            isInMoveStrip(down.position, sb.x, sb.y, sb.width, sb.height)
        }

        // The resize is committed with endBoxResize only after the whole drag ends, and the
        // intermediate sizes pass through resizeBox.
        if (resizeTarget != null) {
            handleResizeDrag(
                down = down,
                box = resizeTarget,
                minW = minBoxWidthPx,
                minH = minBoxHeightPx,
                camera = viewModel.camera.value,
                onResize = { w, h -> viewModel.resizeBox(resizeTarget.id, w, h) }
            )
            viewModel.endBoxResize()
            continue
        }

        if (stripTarget != null) {
            handleStripMove(
                down = down,
                box = stripTarget,
                viewModel = viewModel,
                camera = viewModel.camera.value
            )
            continue
        }

        // Stylus, mouse, or a finger with finger drawing on inks, unless
        // the writing mode has handwriting turned off.
        val writingMode = viewModel.writingMode
        // A writing mode with handwriting off never inks, for any pointer type. Such presses fall
        // through to the pinch or tap path.
        if (writingMode == null || writingMode.handwriting) {
            if (down.type == PointerType.Stylus ||
                down.type == PointerType.Mouse ||
                (viewModel.fingerDraw && down.type == PointerType.Touch)
            ) {
                // A mouse inks here when no box strip or handle was hit, and touch inks only while
                // finger drawing is on.
                handleStylusStroke(
                    down = down,
                    boxes = boxes,
                    viewModel = viewModel,
                    current = currentStroke,
                    defaultW = defaultBoxWidthPx,
                    defaultH = defaultBoxHeightPx,
                    camera = viewModel.camera.value,
                    focusRequesters = focusRequesters
                )
                continue
            }
        }

        // Otherwise wait to see whether a second finger joins: a pinch
        // pans, anything else is handled as a finger tap.
        val fate = awaitSecondFinger(down)
        // A second finger turns the press into a pinch-pan, and the first finger's tap is dropped.
        if (fate is FirstPointerFate.Pinch) {
            handlePinchPan(
                first = down,
                second = fate.second,
                viewModel = viewModel
            )
            continue
        }

        // alreadyLifted tells the tap handler the finger is already up, so it does not wait for a
        // release that has already happened.
        handleFingerTap(
            down = down,
            boxes = boxes,
            viewModel = viewModel,
            focusRequesters = focusRequesters,
            defaultW = defaultBoxWidthPx,
            defaultH = defaultBoxHeightPx,
            textLayoutResults = layouts,
            textPaddingX = textPaddingXPx,
            textPaddingY = textPaddingYPx,
            camera = viewModel.camera.value,
            onNewBoxFocusPending = { id -> pendingFocusBoxId.value = id },
            onClearFocus = { focusedBoxId.value = null },
            alreadyLifted = fate == FirstPointerFate.Lifted
        )
    }
}

/**
 * Draws a plus sign centred under each box, 18 units below its bottom edge with arms 8 units long.
 * All of these sizes are divided by the scale, so the sign keeps one on-screen size at any zoom.
 * Every box gets one, minimized or not.
 */
internal fun DrawScope.drawMoveHandles(
    boxes: List<CanvasBox>,
    accent: Color,
    scale: Float,
) {
    val arm = 8f / scale
    val stroke = 2.5f / scale
    boxes.forEach { box ->
        val cx = box.x + box.width / 2f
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

/**
 * Draws a dashed line from the edge point of the source box toward the pointer's world position,
 * plus a dot with a fainter halo at the pointer.
 */
internal fun DrawScope.drawConnectorPreview(
    viewModel: EditorViewModel,
    boxes: List<CanvasBox>,
    accent: Color,
    scale: Float,
) {
    // Nothing is drawn when there is no preview, or when its source box no longer exists.
    val preview = viewModel.connectorPreview ?: return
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

/**
 * Draws a vertical guide at x and a horizontal guide at y when each is set. Each guide spans the
 * visible world rectangle, so it reaches across the viewport at any pan.
 */
internal fun DrawScope.drawAlignGuides(
    viewModel: EditorViewModel,
    cam: CanvasCamera,
    accent: Color,
) {
    val guides = viewModel.alignGuides ?: return
    // The visible rectangle is read as left, top, right, bottom.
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

/**
 * Fills only the visible world rectangle, so the fill's cost does not grow with the page. Nothing
 * is drawn when the resolved paper has no background.
 */
internal fun DrawScope.drawPaperBackground(
    cam: CanvasCamera,
    paper: PaperTheme.Resolved,
) {
    val bgArgb = paper.backgroundArgb ?: return
    val vis = cam.visibleWorld(size.width, size.height)
    drawRect(
        color = Color(bgArgb),
        topLeft = Offset(vis[0], vis[1]),
        size = Size(vis[2] - vis[0], vis[3] - vis[1]),
    )
}

internal fun DrawScope.drawTypeRules(cam: CanvasCamera) {
    // Below the minimum scale the rules would crowd into noise, so they are skipped.
    if (cam.scale < PATTERN_MIN_SCALE) return   // hide faint detail at far zoom-out
    val vis = cam.visibleWorld(size.width, size.height)
    val c = Color(0x406F95C8)
    val hair = 1f / cam.scale
    val step = PageLayout.LINE_STEP
    // floor snaps to the step multiple at or above the top of the view, so rules stay fixed to the
    // world while panning. max keeps the first rule at one step down the page. Example with a step
    // of 40 and a top of −100: floor gives −120, and max raises it to 40.
    var y = max(step, floor(vis[1] / step) * step)
    while (y <= vis[3]) {
        // Rules span only the content column, not the full page width.
        drawLine(c, Offset(PageLayout.CONTENT_X, y), Offset(PageLayout.CONTENT_X + PageLayout.CONTENT_WIDTH, y), hair)
        y += step
    }
}

/**
 * Draws the page's left and right edges from the page top, or the top of the view if it is lower,
 * down to the bottom of the view. The top edge is drawn only when the page top is in view, and no
 * bottom edge is drawn.
 */
internal fun DrawScope.drawPageEdges(cam: CanvasCamera) {
    val vis = cam.visibleWorld(size.width, size.height)
    val c = Color(0x333C5370)
    val stroke = 1.5f / cam.scale
    // Left and right page edges.
    drawLine(c, Offset(0f, max(vis[1], 0f)), Offset(0f, vis[3]), stroke)
    drawLine(c, Offset(PageLayout.WIDTH, max(vis[1], 0f)), Offset(PageLayout.WIDTH, vis[3]), stroke)
    // Top edge (only when in view).
    if (vis[1] <= 0f) drawLine(c, Offset(0f, 0f), Offset(PageLayout.WIDTH, 0f), stroke)
}

// Drawing helpers for the freeform canvas: the grid, the paper background and ruling,
// dashed rectangles, and the connectors between boxes.

internal fun DrawScope.drawGrid(camera: CanvasCamera) {
    // Dots sit on a 40-unit world lattice. Each axis starts at the multiple at or before the
    // visible edge, so the pattern is fixed to the world and covers the view.
    if (camera.scale < PATTERN_MIN_SCALE) return  // zoomed far out: no grid
    val (worldLeft, worldTop, worldRight, worldBottom) =
        camera.visibleWorld(size.width, size.height).let {
            listOf(it[0], it[1], it[2], it[3])
        }
    val spacing = 40f // world units
    val dot = Color(0x2E536479)
    val dotRadius = 1.2f / camera.scale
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
    // The background is painted at every zoom. The ruling is skipped when zoomed far out or when
    // the paper has no grid colour.
    val (left, top, right, bottom) =
        camera.visibleWorld(size.width, size.height).let {
            listOf(it[0], it[1], it[2], it[3])
        }
    paper.backgroundArgb?.let { bg ->
        drawRect(
            color = Color(bg),
            topLeft = Offset(left, top),
            size = Size(right - left, bottom - top),
        )
    }
    if (camera.scale < PATTERN_MIN_SCALE) return // zoomed far out: no ruling
    val ruling = paper.gridArgb?.let { Color(it) } ?: return
    val step = PaperTheme.GRID_STEP
    val hairline = 1.5f / camera.scale
    when (paper.style) {
        // FreeformCanvas sends plain paper to the dot grid outside type style, so this branch is
        // reached only when drawPaper is called directly with plain paper.
        PaperTheme.Style.PLAIN -> Unit
        PaperTheme.Style.LINES -> {
            // Starts at the step multiple at or above the top of the view, so rules stay fixed to
            // the world while panning.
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

/**
 * Draws the four sides as separate lines, each starting its dash pattern at its own corner,
 * clockwise from the top-left.
 */
internal fun DrawScope.drawDashedRect(
    left: Float, top: Float, right: Float, bottom: Float, color: Color, strokeWidth: Float,
) {
    val dash = PathEffect.dashPathEffect(floatArrayOf(12f, 10f))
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
    // A connector is skipped when either box is missing or minimized, so lines never point at
    // hidden or removed boxes.
    viewModel.connectors.forEach { connector ->
        val from = boxes.find { it.id == connector.fromBoxId } ?: return@forEach
        val to = boxes.find { it.id == connector.toBoxId } ?: return@forEach
        if (from.minimized || to.minimized) return@forEach
        val seg = ConnectorGeometry.endpoints(from, to)
        val selected = connector.id == viewModel.selectedConnectorId
        // Colour priority: selected, then the connector's parsed hex, then ink. An unparsable hex
        // falls back to ink.
        val stroke = when {
            selected -> highlightColor
            connector.colorHex != null -> runCatching {
                Color(ColorHex.parse(connector.colorHex))
            }.getOrDefault(inkColor)
            else -> inkColor
        }
        // These widths and the endpoint dot radius are not divided by the scale, so their
        // on-screen size changes with the zoom.
        drawLine(stroke, seg.first, seg.second, strokeWidth = if (selected) 3.5f else 2f)
        if (selected) {
            drawCircle(stroke, radius = 4f, center = seg.first)
            drawCircle(stroke, radius = 4f, center = seg.second)
        }
    }
    // Highlight the pending source box of a two-tap connect.
    viewModel.connectSourceBoxId?.let { id ->
        val box = boxes.find { it.id == id } ?: return
        // Outlines the source box in the highlight colour while connect mode waits for the second
        // tap. The stroke width here is not scaled either.
        drawRect(
            highlightColor,
            topLeft = Offset(box.x, box.y),
            size = Size(box.width, box.height),
            style = Stroke(width = 2f),
        )
    }
}
