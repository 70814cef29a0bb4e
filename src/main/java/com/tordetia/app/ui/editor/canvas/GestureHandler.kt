package com.tordetia.app.ui.editor.canvas

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.text.TextLayoutResult
import com.tordetia.app.data.CanvasBox
import com.tordetia.app.ink.InkPoint
import com.tordetia.app.ink.InkStroke
import com.tordetia.app.ui.editor.EditorViewModel
import com.tordetia.app.util.CAMERA_MAX_SCALE
import com.tordetia.app.util.CAMERA_MIN_SCALE
import com.tordetia.app.util.CanvasCamera
import com.tordetia.app.util.ConnectorGeometry
import com.tordetia.app.util.PageLayout
import com.tordetia.app.util.WikiLinkParser

/** Half-width of the usable move-strip area below a box, in screen px. */
internal const val MOVE_STRIP_HALF_W_PX = 32f

/** Gap below the box bottom where the move strip begins, in screen px. */
internal const val MOVE_STRIP_TOP_PX = 4f

/** Depth of the move strip below the box bottom, in screen px. */
internal const val MOVE_STRIP_BOTTOM_PX = 32f

/** ms we wait after a finger-down to tell a tap, a second tap and a drag apart. */
private const val FINGER_ACTION_WINDOW_MS = 260L

/** How long the first pointer waits to see if a second touch joins it as a pinch. */
private const val SECOND_FINGER_WINDOW_MS = 110L

/** Movement of the first pointer that ends the wait for a second one. */
private const val SECOND_FINGER_SLOP_PX = 24f

/** How far a finger must travel before it becomes a drag. */
private const val FINGER_DRAG_SLOP_PX = 12f

/** Edge band: a finger press within this many world px of any box edge
 *  starts a wire instead of a move/scribble/tap.
 *  At zoom Z, the EFFECTIVE band (screen px a finger covers) is
 *  [EDGE_BAND_PX] * Z — the dimension is world px, not screen px. */
internal const val EDGE_BAND_PX = 10f

/**
 * Stylus: once it moves, collects the stroke points into [current] (or erases);
 * a hold without movement grabs the box under it to move, or drags out a new
 * box; a plain tap focuses or opens the box under it.
 */
internal suspend fun AwaitPointerEventScope.handleStylusStroke(
    down: PointerInputChange,
    boxes: List<CanvasBox>,
    viewModel: EditorViewModel,
    current: MutableList<InkPoint>,
    defaultW: Float,
    defaultH: Float,
    camera: CanvasCamera,
    focusRequesters: Map<String, FocusRequester>,
) {
    val downTime = down.uptimeMillis
    val downPt = down.position
    val downWorld = camera.toWorld(downPt)
    // Both modes are read once at pen-down, so switching tools mid-stroke has no effect.
    val eraser = viewModel.eraserMode
    val lasso = viewModel.inkTool == EditorViewModel.InkTool.LASSO
    var dragBoxId: String? = null
    var moveBoxId: String? = null
    var moveGrabWorld = Offset.Zero
    var isDrawing = false
    var isDragging = false
    var isMoving = false
    // This clears leftovers so an old stroke is never prefixed to this one.
    current.clear()
    try {
        while (true) {
            val event = awaitPointerEvent()
            // A pointer missing from the event ends the loop like a lift, and the commit below
            // still runs.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (!change.pressed) {
                change.consume()
                break
            }
            when {
                isDrawing -> {
                    val worldPoint = camera.toWorld(change.position)
                    // With lasso on, points are collected even in eraser mode.
                    if (eraser && !lasso) {
                        viewModel.eraseNear(worldPoint, ERASER_RING_RADIUS_PX)
                    } else {
                        current.add(InkPoint(worldPoint.x, worldPoint.y, change.uptimeMillis))
                    }
                    change.consume()
                }
                isDragging -> {
                    // Drag-before-movement = body-drag box creation. Track the
                    // stylus movement and resize the preview.
                    val worldPoint = camera.toWorld(change.position)
                    if (dragBoxId != null) {
                        viewModel.updateBoxDrag(worldPoint.x, worldPoint.y)
                    }
                    change.consume()
                }
                isMoving -> {
                    // Moving an existing box via long-hold. Track stylus freely.
                    val worldPoint = camera.toWorld(change.position)
                    if (moveBoxId != null) {
                        viewModel.updateBoxMove(
                            worldPoint.x - moveGrabWorld.x,
                            worldPoint.y - moveGrabWorld.y,
                        )
                    }
                    change.consume()
                }
                else -> {
                    val dist = (change.position - downPt).getDistance()
                    // This is screen px, so the threshold is the same at any zoom.
                    if (dist > STROKE_SLOP_PX) {
                        isDrawing = true
                        if (eraser && !lasso) {
                            viewModel.eraseNear(camera.toWorld(change.position), ERASER_RING_RADIUS_PX)
                        } else {
                            // The stroke starts at the pen-down point and time, not where it
                            // crossed the threshold.
                            current.add(InkPoint(downWorld.x, downWorld.y, downTime))
                            // A null box id means the stroke starts on empty canvas.
                            if (!lasso) viewModel.beginInkStrokeAt(
                                hitTest(downWorld, boxes)?.id, downWorld.x, downWorld.y, defaultW, defaultH,
                            )
                            val w = camera.toWorld(change.position)
                            current.add(InkPoint(w.x, w.y, change.uptimeMillis))
                        }
                        change.consume()
                    } else if (change.uptimeMillis - downTime > BOX_DRAG_HOLD_MS && !eraser && !lasso) {
                        val target = hitTest(downWorld, boxes)
                        if (target != null && !target.minimized) {
                            // Long-hold on a box = grab to move. Enter move
                            // mode; the stylus drags the box until lift.
                            isMoving = true
                            moveBoxId = target.id
                            // The grab offset keeps the box from jumping to the stylus tip.
                            // Example: box at (100,50), down at (130,70) gives (30,20); the stylus
                            // at (200,100) puts the box at (170,80).
                            moveGrabWorld = downWorld - Offset(target.x, target.y)
                            viewModel.beginBoxMove(target.id)
                        } else {
                            // No movable box under stylus → body-drag to create a block
                            // of the dragged size.
                            isDragging = true
                            dragBoxId = viewModel.beginBoxDrag(downWorld.x, downWorld.y)
                        }
                        change.consume()
                    }
                }
            }
        }
        // Commit the stroke, or finish the drag / move.
        if (isDrawing && current.size > 1 && !eraser && !lasso) {
            viewModel.addInkStroke(InkStroke(current.toList()))
        } else if (isDragging) {
            viewModel.endBoxDrag()
        } else if (isMoving) {
            viewModel.endBoxMove()
        } else if (!isDrawing && !eraser && !lasso) {
            // Single stylus tap (no movement, short duration): open block for editing.
            val hit = hitTest(downWorld, boxes)
            if (hit != null) {
                if (hit.minimized) viewModel.openSemiOpen(hit.id)
                else {
                    viewModel.closeSemiOpen()
                    viewModel.onBoxFocused(hit.id)
                    focusRequesters.requestFocusIfAttached(hit.id)
                }
            } else {
                viewModel.closeSemiOpen()
                viewModel.tapEmptyCanvas(downWorld.x, downWorld.y, defaultW, defaultH)
            }
        }
    } finally {
        // This runs on cancellation too, so a partial stroke never stays in the shared list.
        current.clear()
    }
}

/**
 * Touch/finger on the canvas.
 *
 *  - on a box: selects a connector, finishes a pending connect, opens a
 *    minimized box, draws a connector from the edge band, opens a wiki link,
 *    or focuses the box; then a drag moves it and a second tap starts
 *    handwriting in it
 *  - on empty canvas: a drag pans; a double tap adds a box; a tap clears focus
 *  - in eraser mode: erases along the finger's path
 */
internal suspend fun AwaitPointerEventScope.handleFingerTap(
    down: PointerInputChange,
    boxes: List<CanvasBox>,
    viewModel: EditorViewModel,
    focusRequesters: Map<String, FocusRequester>,
    defaultW: Float,
    defaultH: Float,
    textLayoutResults: Map<String, TextLayoutResult> = emptyMap(),
    textPaddingX: Float = 0f,
    textPaddingY: Float = 0f,
    camera: CanvasCamera,
    onNewBoxFocusPending: (String) -> Unit = {},
    onClearFocus: () -> Unit = {},
    /** The caller already saw this finger lift, so an empty-canvas press is
     *  not tracked for panning. */
    alreadyLifted: Boolean = false,
) {
    val downWorldPt = camera.toWorld(down.position)
    // Eraser mode takes every finger press, even on a box.
    if (viewModel.eraserMode) {
        down.consume()
        // Erase along the finger's path until it lifts.
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (!change.pressed) {
                change.consume()
                break
            }
            viewModel.eraseNear(camera.toWorld(change.position), ERASER_RING_RADIUS_PX)
            change.consume()
        }
        return
    }
    val hit = hitTest(downWorldPt, boxes)
    if (hit == null) {
        down.consume()
        // A drag on empty canvas pans it; only a press that stays within the
        // slop goes on as a tap.
        if (!alreadyLifted && trackScrollOrTap(down, viewModel)) return
        val mode = viewModel.writingMode
        if (mode != null && !mode.handwriting) {
            // Text mode: a tap level with a box focuses the horizontally nearest one.
            val row = boxes.filter {
                // Embeds and minimized boxes are skipped; the vertical bounds are inclusive.
                it.embed == null && !it.minimized &&
                    it.y <= downWorldPt.y && downWorldPt.y <= it.y + it.height
            }.minByOrNull { kotlin.math.abs(it.x + it.width / 2f - downWorldPt.x) }
            if (row != null) {
                viewModel.onBoxFocused(row.id)
                focusRequesters.requestFocusIfAttached(row.id)
                return
            }
            // A double tap adds a page-wide box on the tapped line.
            val second = withTimeoutOrNull(DOUBLE_TAP_MS) {
                var s: PointerInputChange? = null
                while (s == null) {
                    val ev = awaitPointerEvent()
                    // Only a fresh unconsumed press counts, so a press another handler claimed is
                    // not a second tap. The timeout yields null after 300 ms.
                    s = ev.changes.firstOrNull { it.changedToDown() && !it.isConsumed }
                }
                s
            }
            // Positions are screen px, so the 36 px double-tap radius does not scale with zoom.
            if (second != null && isDoubleTap(second.position, down.position)) {
                second.consume()
                val at = camera.toWorld(second.position)
                val y = PageLayout.snapToLine(at.y)
                // Only y follows the tap, snapped to a line; x and width are fixed.
                val newId = viewModel.addBox(PageLayout.CONTENT_X, y, PageLayout.CONTENT_WIDTH, defaultH)
                onNewBoxFocusPending(newId)
                return
            }
        } else {
            // A double tap adds a box at the tapped point and starts handwriting in it.
            val second = withTimeoutOrNull(DOUBLE_TAP_MS) {
                var s: PointerInputChange? = null
                while (s == null) {
                    val ev = awaitPointerEvent()
                    s = ev.changes.firstOrNull { it.changedToDown() && !it.isConsumed }
                }
                s
            }
            if (second != null && isDoubleTap(second.position, down.position)) {
                second.consume()
                val at = camera.toWorld(second.position)
                val newId = viewModel.addBox(at.x, at.y, defaultW, defaultH)
                viewModel.beginHandwriting(newId)
                return
            }
        }
        // A plain empty tap clears focus.
        viewModel.closeSemiOpen()
        viewModel.clearBoxFocus()
        onClearFocus()
        return
    }

    // A tap on a connector selects it; anything else clears the selection.
    ConnectorGeometry.hit(viewModel.connectors.toList(), boxes, downWorldPt, 14f)?.let { c ->
        viewModel.selectConnector(c.id)
        // This returns from handleFingerTap, so the elvis branch runs only when no connector lies
        // within 14 world px. Connectors are checked before any box action.
        return
    } ?: viewModel.selectConnector(null)

    // CONNECT POSITIONING: if a source block is armed, this tap finalizes.
    if (viewModel.connectSourceBoxId != null) {
        // An armed connect source outranks every other box action, the edge band included.
        viewModel.tapBoxForConnect(hit.id)
        return
    }

    // A tap on a minimized box opens it.
    if (hit.minimized) { viewModel.openSemiOpen(hit.id); return }

    // Edge band: a press within [EDGE_BAND_PX] world px of any edge
    // of the block wires instead of moving/scribbling/tapping the interior.
    if (hit.embed == null && isInEdgeBand(downWorldPt, hit, EDGE_BAND_PX)) {
        viewModel.selectConnector(null)
        viewModel.beginConnectorPreview(hit.id)
        var target: String? = null
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (!change.pressed) {
                change.consume()
                break
            }
            val worldPt = camera.toWorld(change.position)
            val under = hitTest(worldPt, boxes)
            // The source box and minimized boxes are never targets; releasing over neither ends
            // with a null target.
            target = under
                ?.takeIf { it.id != hit.id && !it.minimized }
                ?.id
            // Snap the preview end to the target box's edge while over one.
            viewModel.updateConnectorPreview(
                if (target != null) {
                    // Here target came from under, so under is non-null.
                    val t = boxes.firstOrNull { it.id == target } ?: under!!
                    ConnectorGeometry.edgePoint(t, worldPt)
                } else {
                    worldPt
                },
            )
            change.consume()
        }
        // This also runs when the pointer vanished, with the last target seen.
        viewModel.endConnectorPreview(target)
        return
    }

    // A tap on a wiki link in the box's text opens the link.
    textLayoutResults[hit.id]?.let { layout ->
        val textX = downWorldPt.x - hit.x - textPaddingX
        val textY = downWorldPt.y - hit.y - textPaddingY
        val off = layout.getOffsetForPosition(Offset(textX, textY))
        if (off != -1) {
            // Layout offsets are matched against all spans joined in order.
            val text = hit.spans.joinToString("") { it.text }
            WikiLinkParser.ranges(text)
                .firstOrNull { off in it.first..it.last }
                ?.let { r ->
                    // Strip the two opening and two closing brackets.
                    val title = text.substring(r.first + 2, r.last - 1)
                    // A blank title falls through to focusing the box.
                    if (title.isNotBlank()) {
                        viewModel.onLinkTap(title)
                        return
                    }
                }
        }
    }

    // The box is focused before waiting, so a drag or second tap starts from a focused box.
    viewModel.closeSemiOpen()
    viewModel.onBoxFocused(hit.id)
    focusRequesters.requestFocusIfAttached(hit.id)
    val action = awaitFingerAction(down)
    when (action) {
        is FingerAction.SecondTap -> {
            // A second tap starts handwriting in the box.
            action.press.consume()
            if (!hit.minimized && hit.embed == null) viewModel.beginHandwriting(hit.id)
            return
        }
        FingerAction.Drag -> {
            // One-finger drag moves the block until the finger lifts.
            val grabWorld = downWorldPt -
                Offset(hit.x, hit.y)
            viewModel.beginBoxMove(hit.id)
            while (true) {
                val ev = awaitPointerEvent()
                val change = ev.changes.firstOrNull { it.id == down.id }
                    ?: break
                if (!change.pressed) {
                    change.consume()
                    break
                }
                val w = camera.toWorld(change.position)
                viewModel.updateBoxMove(w.x - grabWorld.x, w.y - grabWorld.y)
                change.consume()
            }
            viewModel.endBoxMove()
            return
        }
        FingerAction.Lift -> {
            // A plain tap: the box is already focused.
            return
        }
        FingerAction.Hold -> {
            // Ambiguous hold-without-movement — do nothing.
            return
        }
    }
}

/**
 * Follows a finger on empty canvas and pans the camera once it has moved more
 * than [FINGER_DRAG_SLOP_PX]. Returns `true` when it panned, `false` when it
 * stayed within the slop and still counts as a tap.
 */
private suspend fun AwaitPointerEventScope.trackScrollOrTap(
    down: PointerInputChange,
    viewModel: EditorViewModel,
): Boolean {
    var scrolled = false
    var lastPoint = down.position
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) {
            change.consume()
            break
        }
        // Once past the slop, panning continues until lift even if the finger returns.
        if (!scrolled &&
            (change.position - down.position).getDistance() > FINGER_DRAG_SLOP_PX
        ) {
            scrolled = true
        }
        if (scrolled) {
            // The camera is read fresh each step so other updates are not overwritten with a stale
            // copy.
            val camera = viewModel.camera.value
            val delta = change.position - lastPoint
            viewModel.setCamera(
                camera.copy(
                    camera.offsetX + delta.x,
                    camera.offsetY + delta.y,
                ),
            )
        }
        // This updates even before panning starts, so the movement inside the slop is never
        // applied to the camera.
        lastPoint = change.position
        change.consume()
    }
    return scrolled
}

/**
 * Watch a single finger: a second tap within the window → [FingerAction.SecondTap];
 * >[FINGER_DRAG_SLOP_PX] of movement → [FingerAction.Drag];
 * finger lifted inside the window → [FingerAction.Lift];
 * still held in place when the window ends → [FingerAction.Hold].
 */
private suspend fun AwaitPointerEventScope.awaitFingerAction(first: PointerInputChange): FingerAction =
    withTimeoutOrNull(FINGER_ACTION_WINDOW_MS) {
        while (true) {
            val ev = awaitPointerEvent()
            val mine = ev.changes.firstOrNull { it.id == first.id }
            // A pointer missing from the event is treated as a lift.
            if (mine == null || !mine.pressed) return@withTimeoutOrNull FingerAction.Lift
            val dist = (mine.position - first.position).getDistance()
            if (dist > FINGER_DRAG_SLOP_PX) return@withTimeoutOrNull FingerAction.Drag
            val second = ev.changes.firstOrNull { it.changedToDown() && !it.isConsumed }
            if (second != null) return@withTimeoutOrNull FingerAction.SecondTap(second)
        }
        // The loop only exits by return, so this value just satisfies the lambda's type.
        @Suppress("UNREACHABLE_CODE")
        FingerAction.Lift
    } ?: FingerAction.Hold  // timeout = held in place

/** Watch the first finger right after down: a second touch that lands before
 *  it moves [SECOND_FINGER_SLOP_PX] makes a pinch (the second touch is
 *  consumed); moving past the slop or the window running out means a lone
 *  moving finger; lifting first means it was lifted. */
internal suspend fun AwaitPointerEventScope.awaitSecondFinger(
    first: PointerInputChange,
): FirstPointerFate =
    withTimeoutOrNull(SECOND_FINGER_WINDOW_MS) {
        // The timeout maps to Moving even if the finger never moved.
        while (true) {
            val ev = awaitPointerEvent()
            val mine = ev.changes.firstOrNull { it.id == first.id }
            if (mine == null || !mine.pressed) return@withTimeoutOrNull FirstPointerFate.Lifted
            if ((mine.position - first.position).getDistance() > SECOND_FINGER_SLOP_PX)
                return@withTimeoutOrNull FirstPointerFate.Moving
            ev.changes
                .firstOrNull { it.id != first.id && it.changedToDown() && !it.isConsumed }
                ?.let { second ->
                    second.consume()
                    return@withTimeoutOrNull FirstPointerFate.Pinch(second)
                }
        }
        @Suppress("UNREACHABLE_CODE")
        FirstPointerFate.Lifted
    } ?: FirstPointerFate.Moving

/**
 * Two-finger pinch/pan in one loop: pinching scales the camera about the
 * fingers' midpoint and the midpoint's motion pans the canvas.
 *
 * Exits when EITHER finger lifts. Each [setCamera] updates [viewModel]'s
 * camera, which is read back for the next step.
 */
internal suspend fun AwaitPointerEventScope.handlePinchPan(
    first: PointerInputChange,
    second: PointerInputChange,
    viewModel: EditorViewModel,
) {
    var cam = viewModel.camera.value
    var prevMid = Offset(
        (first.position.x + second.position.x) / 2f,
        (first.position.y + second.position.y) / 2f,
    )
    var prevDist = (first.position - second.position).getDistance()
    while (true) {
        val ev = awaitPointerEvent()
        val p1 = ev.changes.firstOrNull { it.id == first.id }
        val p2 = ev.changes.firstOrNull { it.id == second.id }
        // A finger lifted or unpaired → end the gesture now, don't linger.
        if (p1 == null || p2 == null || !p1.pressed || !p2.pressed) break
        val mid = Offset(
            (p1.position.x + p2.position.x) / 2f,
            (p1.position.y + p2.position.y) / 2f,
        )
        val dist = (p1.position - p2.position).getDistance()
        // A gap of 1 px or less gives no zoom step, so fingers starting on top of each other never
        // divide by a near-zero distance.
        val factor = if (prevDist > 1f) dist / prevDist else 1f
        // Keep the world point that was under the previous midpoint fixed under
        // the new midpoint: anchor before the scale, then re-place it after.
        val anchorWorld = cam.toWorld(prevMid)
        // The clamp is on the absolute scale; the next factor is relative, so zoom resumes from
        // the clamped value.
        val newScale = (cam.scale * factor).coerceIn(CAMERA_MIN_SCALE, CAMERA_MAX_SCALE)
        cam = cam.copy(
            offsetX = mid.x - anchorWorld.x * newScale,
            offsetY = mid.y - anchorWorld.y * newScale,
            scale = newScale,
        )
        viewModel.setCamera(cam)
        // The next step starts from what the view model holds, not the local copy.
        cam = viewModel.camera.value
        prevMid = mid
        prevDist = dist
        p1.consume()
        p2.consume()
    }
}

/**
 * Mouse wheel → pan the canvas (Ctrl+wheel → zoom at the cursor,
 * Shift+wheel → horizontal pan). Only scroll events are handled and consumed.
 */
internal suspend fun AwaitPointerEventScope.handleMouseWheel(viewModel: EditorViewModel) {
    while (true) {
        val ev = awaitPointerEvent()
        // Non-scroll events are neither handled nor consumed.
        if (ev.type != PointerEventType.Scroll) continue
        val change = ev.changes.firstOrNull() ?: continue
        val delta = change.scrollDelta
        when {
            ev.keyboardModifiers.isCtrlPressed -> viewModel.zoomCameraAt(
                change.position,
                if (delta.y < 0f) 1.12f else (1f / 1.12f), // wheel up = zoom in
            )
            // Shift turns vertical wheel travel into horizontal panning.
            ev.keyboardModifiers.isShiftPressed -> viewModel.panCameraBy(-delta.y, 0f) // shift = horizontal
            else -> viewModel.panCameraBy(-delta.x, -delta.y)
        }
        change.consume()
    }
}

/**
 * Mouse drag → pan the canvas until the button is released.
 * Consumes the press so it doesn't fall through to a block tap.
 */
internal suspend fun AwaitPointerEventScope.handleMousePan(
    down: PointerInputChange,
    viewModel: EditorViewModel,
) {
    down.consume()
    var last = down.position
    while (true) {
        val ev = awaitPointerEvent()
        val change = ev.changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) { change.consume(); break }
        val delta = change.position - last
        last = change.position
        // Zero moves are skipped so the camera is not set again for nothing.
        if (delta != Offset.Zero) viewModel.panCameraBy(delta.x, delta.y)
        change.consume()
    }
}

/** True when [pos] is inside the move-strip hot zone of a block, located
 *  [MOVE_STRIP_TOP_PX] px below the block's bottom edge and centred
 *  horizontally, extending to [MOVE_STRIP_BOTTOM_PX] px below it with a
 *  half-width of [MOVE_STRIP_HALF_W_PX] px. */
internal fun isInMoveStrip(
    pos: Offset, sx: Float, sy: Float, sw: Float, sh: Float,
): Boolean {
    val blockCX = sx + sw / 2f
    // Bounds are inclusive and all arguments share one screen space. Example: sx=100, sw=200,
    // sy=0, sh=50 gives x in 218..282 and y in 54..82.
    return pos.x in (blockCX - MOVE_STRIP_HALF_W_PX)..(blockCX + MOVE_STRIP_HALF_W_PX) &&
           pos.y in (sy + sh + MOVE_STRIP_TOP_PX)..(sy + sh + MOVE_STRIP_BOTTOM_PX)
}

/**
 * Drag from the move strip below a block: moves the block until release.
 * Consumes the press so it doesn't fall through to a block-drag.
 */
internal suspend fun AwaitPointerEventScope.handleStripMove(
    down: PointerInputChange,
    box: CanvasBox,
    viewModel: EditorViewModel,
    camera: CanvasCamera,
) {
    down.consume()
    // The grab offset keeps the block from jumping to the pointer.
    val grabWorld = camera.toWorld(down.position) -
        Offset(box.x, box.y)
    viewModel.beginBoxMove(box.id)
    while (true) {
        val ev = awaitPointerEvent()
        val change = ev.changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) { change.consume(); break }
        val w = camera.toWorld(change.position)
        viewModel.updateBoxMove(w.x - grabWorld.x, w.y - grabWorld.y)
        change.consume()
    }
    viewModel.endBoxMove()
}

/** World-space hit-test: the topmost canvas box under [pos]. */
internal fun hitTest(pos: Offset, boxes: List<CanvasBox>): CanvasBox? =
    boxes.lastOrNull {
        pos.x in it.x..(it.x + it.width) &&
            pos.y in it.y..(it.y + it.height)
    }

private fun isDoubleTap(first: Offset, second: Offset): Boolean =
    (first - second).getDistance() <= DOUBLE_TAP_SLOP_PX

/** True when [pos] lies within [handlePx] of the box's bottom-right corner,
 *  inside the box. */
internal fun isInResizeHandle(pos: Offset, box: CanvasBox, handlePx: Float): Boolean =
    pos.x in (box.x + box.width - handlePx)..(box.x + box.width) &&
        pos.y in (box.y + box.height - handlePx)..(box.y + box.height)

/**
 * True when [pos] (world space) lies inside [box] within [bandPx]
 * world px of any of its four edges. Pressing the band starts a connector
 * instead of moving the block.
 */
internal fun isInEdgeBand(pos: Offset, box: CanvasBox, bandPx: Float): Boolean {
    // Example: for a box at (0,0) sized 100x60 with band 10, (50,5) is in the band and (50,30) is
    // not.
    val inBox = pos.x in box.x..(box.x + box.width) &&
        pos.y in box.y..(box.y + box.height)
    if (!inBox) return false
    val toLeft = pos.x - box.x
    val toRight = (box.x + box.width) - pos.x
    val toTop = pos.y - box.y
    val toBottom = (box.y + box.height) - pos.y
    return toLeft <= bandPx || toRight <= bandPx || toTop <= bandPx || toBottom <= bandPx
}

/** Drag the resize nub: the block's bottom-right corner follows the pointer in
 *  world space, clamped to at least [minW] x [minH]. */
internal suspend fun AwaitPointerEventScope.handleResizeDrag(
    down: PointerInputChange,
    box: CanvasBox,
    minW: Float,
    minH: Float,
    camera: CanvasCamera,
    onResize: (Float, Float) -> Unit,
) {
    down.consume()
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) { change.consume(); break }
        val world = camera.toWorld(change.position)
        // The origin stays fixed; dragging left of or above it yields the minimum size.
        val newW = (world.x - box.x).coerceAtLeast(minW)
        val newH = (world.y - box.y).coerceAtLeast(minH)
        onResize(newW, newH)
        change.consume()
    }
}

/**
 * Focus [boxId]'s input if its `FocusRequester` is in the map; a failing
 * request is ignored.
 */
internal fun Map<String, FocusRequester>.requestFocusIfAttached(boxId: String) {
    // runCatching drops any exception from the focus request.
    this[boxId]?.let { runCatching { it.requestFocus() } }
}
