package com.tordetia.app.ui.editor

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.input.getSelectedText
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.tordetia.app.data.CanvasBox
import com.tordetia.app.data.CanvasConnector
import com.tordetia.app.data.FormatAction
import com.tordetia.app.data.FormatRequest
import com.tordetia.app.data.TextSpan
import com.tordetia.app.util.GridMath
import java.util.UUID
import kotlinx.coroutines.launch

class EditorViewModel : ViewModel() {

    private var dragBoxId: String? = null
    private var dragAnchor: Offset = Offset.Zero

    fun tapBoxForConnect(targetId: String) {
        val source = connectSourceBoxId ?: return
        if (source == targetId) {
            connectSourceBoxId = null
            return
        }
        // Only an identical from→to pair is skipped, so the reverse direction can still be added.
        // Either way the pending source is cleared below.
        if (connectors.none { connector -> connector.fromBoxId == source && connector.toBoxId == targetId }) {
            pushUndo(false)
            connectors += CanvasConnector(fromBoxId = source, toBoxId = targetId)
            userHasEdited = true
        }
        connectSourceBoxId = null
    }

    fun selectConnector(connectorId: String?) {
        selectedConnectorId = connectorId
    }

    fun deleteConnector(connectorId: String) {
        pushUndo(false)
        connectors.removeAll { it.id == connectorId }
        if (selectedConnectorId == connectorId) selectedConnectorId = null
        userHasEdited = true
    }

    fun deleteSelectedConnector() {
        selectedConnectorId?.let { deleteConnector(it) }
    }

    /** Starts drawing a box from a drag and returns the new box id. Its size follows [updateBoxDrag]. */
    fun beginBoxDrag(x: Float, y: Float): String {
        pushUndo(false)
        val box = CanvasBox(x = x, y = y, width = 64f, height = 64f, spans = listOf(TextSpan("")))
        boxes += box
        dragBoxId = box.id
        dragAnchor = Offset(x, y)
        userHasEdited = true
        return box.id
    }

    fun updateBoxDrag(x: Float, y: Float) {
        val id = dragBoxId ?: return
        val at = boxes.indexOfFirst{ o -> o.id == id}
        if (at < 0) return
        val anchored = dragAnchor
        // Size is measured from the fixed anchor and never drops below 64, so dragging up or left
        // gives a 64×64 box. Example: anchor x=100, finger x=130 gives width 64.
        val w = (x - anchored.x).coerceAtLeast(64f)
        val h = (y - anchored.y).coerceAtLeast(64f)
        boxes[at] = boxes[at].copy(width = w, height = h)
        // The box follows the finger unsnapped. The guide previews the snapped size that
        // endBoxDrag will commit.
        boxDragGuide = BoxDragGuide(x = anchored.x, y = anchored.y, width = GridMath.snap(w).coerceAtLeast(64f), height = GridMath.snap(h).coerceAtLeast(64f))
    }

    fun endBoxDrag() {
        val id = dragBoxId ?: return
        dragBoxId = null
        boxDragGuide = null
        alignGuides = null
        boxes.indexOfFirst { o -> o.id == id }.takeIf { it >= 0 }?.let { i ->
            val b = boxes[i]
            boxes[i] = b.copy(width = GridMath.snap(b.width).coerceAtLeast(64f), height = GridMath.snap(b.height).coerceAtLeast(64f))
        }
    }

    private var movingBoxId: String? = null
    private var moveUndoPushed = false

    /**
     * Starts moving a box. [updateBoxMove] aligns it to its peers and pushes
     * one undo per gesture; [endBoxMove] grid-snaps the position.
     */
    fun beginBoxMove(boxId: String) {
        movingBoxId = boxId
        moveUndoPushed = false
    }

    fun updateBoxMove(x: Float, y: Float) {
        val id = movingBoxId ?: return
        val at = boxes.indexOfFirst { it.id == id }
        if (at < 0) return
        // The undo entry is pushed on the first real update, not in beginBoxMove, so a tap with no
        // movement records nothing and a long drag records one entry.
        if (!moveUndoPushed) {
            pushUndo(false)
            moveUndoPushed = true
        }
        val me = boxes[at]
        val align = GridMath.alignMove(
            rawX = x,
            rawY = y,
            boxW = me.width,
            boxH = me.height,
            peers = boxes.filter { it.id != id },
        )
        val nx = x + align.dx
        val ny = y + align.dy
        // Alignment can cancel the finger's motion. Then nothing is written, userHasEdited stays
        // unchanged and the guides keep their last state, but the undo entry pushed above stays.
        if (me.x == nx && me.y == ny) return
        boxes[at] = boxes[at].copy(x = nx, y = ny)
        userHasEdited = true
        alignGuides = align.takeIf { it.x != null || it.y != null }
        boxDragGuide =
            BoxDragGuide(
                x = GridMath.snap(nx),
                y = GridMath.snap(ny),
                width = GridMath.snap(me.width).coerceAtLeast(64f),
                height = GridMath.snap(me.height).coerceAtLeast(64f),
            )
    }

    /**
     * Commit the move: grid-snap position, clear guides.
     */
    fun endBoxMove() {
        val id = movingBoxId ?: return
        movingBoxId = null
        boxDragGuide = null
        alignGuides = null
        val at = boxes.indexOfFirst { it.id == id }
        if (at < 0) return
        val b = boxes[at]
        val nx = GridMath.snap(b.x)
        val ny = GridMath.snap(b.y)
        if (nx != b.x || ny != b.y) {
            boxes[at] = b.copy(x = nx, y = ny)
        }
    }

    fun duplicateFocusedBox() {
        val id = focusedBoxId ?: return
        val at = boxes.indexOfFirst { it.id == id }
        if (at < 0) return
        pushUndo(false)
        val src = boxes[at]
        val dup = src.copy(
            id = UUID.randomUUID().toString(),
            x = src.x + src.width + 28f,
            y = src.y,
            spans = src.spans.toList(),
        )
        boxes += dup
        focusedBoxId = dup.id
        userHasEdited = true
    }

    fun makePageFromSelection() {
        val boxId = focusedBoxId ?: return
        // The title is read now, before the coroutine runs, so later selection changes don't
        // affect it.
        val title = focusedBoxSelection.getSelectedText().text.trim()
        if (title.isBlank()) return
        viewModelScope.launch {
            persist()
            repo.ensurePageAndLink(pageId, title)?.let { navigationEvents.send(it) }
            // clear the selected text in the box
            _formatRequests.tryEmit(FormatRequest(boxId, FormatAction.ReplaceSelection("")))
        }
    }

    /** Removes every ink stroke that has a point within [radius] of [world]. */
    fun eraseNear(world: Offset, radius: Float) {
        eraserCursor = world
        val hit = inkStrokes.filter { stroke ->
            stroke.points.any {
                val dx = it.x - world.x
                val dy = it.y - world.y
                // Squared distances avoid a square root. With radius 10, points up to 100 squared
                // units away count.
                dx * dx + dy * dy <= radius * radius
            }
        }.toList()
        // No undo entry is pushed when nothing is hit.
        if (hit.isEmpty()) return
        pushUndo(true)
        inkStrokes.removeAll(hit.toSet())
        inkBoundsDirty = true
        if (inkStrokes.isEmpty()) inkBatchActive = false
        forgetUnreadable(hit.toSet())
        inkStatus = null
        userHasEdited = true
    }

}
