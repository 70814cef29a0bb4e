package com.tordetia.app.ui.editor.canvas

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isTertiaryPressed
import androidx.compose.ui.text.TextLayoutResult
import com.tordetia.app.data.CanvasBox
import com.tordetia.app.ink.InkPoint
import com.tordetia.app.ui.editor.EditorViewModel

/**
 * Sends each new press to exactly one handler: pan, editor pass-through, resize, strip move, ink
 * stroke, pinch pan or tap.
 */
internal class FreeformCanvasPointerInput(
    private val viewModel: EditorViewModel,
    private val resizeHandlePx: Float,
    private val minBoxW: Float,
    private val minBoxH: Float,
    private val boxes: SnapshotStateList<CanvasBox>,
    private val current: SnapshotStateList<InkPoint>,
    private val defaultW: Float,
    private val defaultH: Float,
    private val focusRequesters: MutableMap<String, FocusRequester>,
    private val textLayoutResults: MutableMap<String, TextLayoutResult?>,
    private val textPaddingX: Float,
    private val textPaddingY: Float,
    private val spaceHeldState: MutableState<Boolean>,
    private val focusedBoxIdState: MutableState<String?>,
    private val pendingFocusBoxIdState: MutableState<String?>
) {
    suspend operator fun invoke(scope: AwaitPointerEventScope) {
        // This loop never returns on its own. It runs until the enclosing pointer-input coroutine
        // is cancelled.
        while (true) {
            val ev = scope.awaitPointerEvent()
            // Only a fresh, unconsumed press starts a gesture. Moves, releases and presses already
            // taken by a child are skipped until the next one.
            val down = ev.changes.firstOrNull { it.changedToDown() && !it.isConsumed }
                ?: continue

            // Middle-button (or Space+primary drag, desktop) pans the canvas
            if (down.type == PointerType.Mouse &&
                (ev.buttons.isTertiaryPressed ||
                    (spaceHeldState.value && ev.buttons.isPrimaryPressed))
            ) {
                // Panning is checked before every other branch, so a middle-button or Space drag
                // never inks, resizes or moves a box.
                handleMousePan(scope, down, viewModel)
                continue
            }

            // A stylus that inks skips this check. Any other pointer landing
            // inside the focused box, away from its resize handle and edge
            // band, is left to the text field.
            val stylusInks = down.type == PointerType.Stylus &&
                viewModel.writingMode?.handwriting != false
            if (!stylusInks) {
                val focusedEditor = focusedBoxIdState.value?.let { focusedId ->
                    boxes.firstOrNull { it.id == focusedId }
                }
                if (focusedEditor != null &&
                    !viewModel.eraserMode &&
                    !focusedEditor.minimized &&
                    focusedEditor.embed == null &&
                    viewModel.connectSourceBoxId == null
                ) {
                    val editorWorld = with(viewModel.camera.value) {
                        down.position.toWorld()
                    }
                    val insideEditor = editorWorld.x >= focusedEditor.x &&
                        editorWorld.x <= focusedEditor.x + focusedEditor.width &&
                        editorWorld.y >= focusedEditor.y &&
                        editorWorld.y <= focusedEditor.y + focusedEditor.height
                    // The handle and the 10-unit edge band are tested in the same world
                    // coordinates as the box, so a press there falls through to resize or move.
                    val insideSpecialZone = insideEditor && (
                        isInResizeHandle(editorWorld, focusedEditor, resizeHandlePx) ||
                            isInEdgeBand(editorWorld, focusedEditor, 10f)
                        )
                    // Returning to the loop without consuming leaves this press to the text field,
                    // so taps inside the focused editor place the caret instead of inking or
                    // moving the box.
                    if (insideEditor && !insideSpecialZone) continue
                }
            }

            // Resize handle of the focused box first, then the move strip of
            // any box, both tested in screen space.
            val resizeTarget = focusedBoxIdState.value?.let { focusedId ->
                boxes.firstOrNull {
                    it.id == focusedId &&
                        isInResizeHandle(
                            down.position,
                            viewModel.camera.value.toScreenBox(it),
                            resizeHandlePx
                        )
                }
            }
            // One camera snapshot is used for every box so all screen rectangles agree.
            val cam = viewModel.camera.value
            // The first box in list order wins where strips overlap.
            val stripTarget = boxes.firstOrNull {
                val sb = cam.toScreenBox(it)
                isInMoveStrip(down.position, sb.x, sb.y, sb.width, sb.height)
            }

            // Resize wins over the strip when both hit, and only the focused box can be resized.
            if (resizeTarget != null) {
                handleResizeDrag(
                    scope = scope,
                    down = down,
                    targetBox = resizeTarget,
                    minW = minBoxW,
                    minH = minBoxH,
                    camera = viewModel.camera.value,
                    commit = { w, h -> viewModel.resizeBox(resizeTarget.id, w, h) }
                )
                // Always called once the drag returns, so the end step runs even when nothing was
                // committed.
                viewModel.endBoxResize()
                continue
            }

            if (stripTarget != null) {
                handleStripMove(
                    scope = scope,
                    down = down,
                    targetBox = stripTarget,
                    viewModel = viewModel,
                    camera = viewModel.camera.value
                )
                continue
            }

            // Stylus, mouse, or a finger with finger drawing on inks, unless
            // the writing mode has handwriting turned off.
            val writingMode = viewModel.writingMode
            if (writingMode == null || writingMode.handwriting) {
                if (down.type == PointerType.Stylus ||
                    down.type == PointerType.Mouse ||
                    (viewModel.fingerDraw && down.type == PointerType.Touch)
                ) {
                    handleStylusStroke(
                        scope = scope,
                        down = down,
                        boxes = boxes,
                        viewModel = viewModel,
                        current = current,
                        defaultW = defaultW,
                        defaultH = defaultH,
                        camera = viewModel.camera.value,
                        focusRequesters = focusRequesters
                    )
                    continue
                }
            }

            // Otherwise wait to see whether a second finger joins: a pinch
            // pans, anything else is handled as a finger tap.
            val fate = awaitSecondFinger(scope, down)
            if (fate is FirstPointerFate.Pinch) {
                handlePinchPan(
                    scope = scope,
                    firstDown = down,
                    secondId = fate.second,
                    viewModel = viewModel
                )
                continue
            }

            val camera = viewModel.camera.value
            handleFingerTap(
                scope = scope,
                down = down,
                boxes = boxes,
                viewModel = viewModel,
                focusRequesters = focusRequesters,
                defaultW = defaultW,
                defaultH = defaultH,
                textLayoutResults = textLayoutResults,
                textPaddingX = textPaddingX,
                textPaddingY = textPaddingY,
                camera = camera,
                writePendingFocusBoxId = { id -> pendingFocusBoxIdState.value = id },
                markFocusLost = { focusedBoxIdState.value = null },
                isSecondFingerLift = fate == FirstPointerFate.Lifted
            )
        }
    }
}
