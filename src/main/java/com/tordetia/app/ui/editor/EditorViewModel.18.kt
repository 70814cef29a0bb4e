package com.tordetia.app.ui.editor

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import com.tordetia.app.data.CanvasBox
import com.tordetia.app.data.WritingMode
import com.tordetia.app.ink.InkStroke

class EditorViewModel : ViewModel() {
    private val boxes: SnapshotStateList<CanvasBox> = mutableStateListOf()
    private val inkStrokes: SnapshotStateList<InkStroke> = mutableStateListOf()
    private var inkBoundsDirty = false
    private var inkPreservedCount = 0
    private var inkBatchActive = false
    private var activeInkColorHex: String? = null

    enum class InkTool { PEN, HIGHLIGHTER, ERASER, LASSO }

    /* -- Ink ------------------------------------------------------------------ */

    /** Write directly into a box: capture its ink colour and remember it as the
        handwriting target. */
    fun beginHandwriting(boxId: String) { captureInkColor(boxId); setActiveHandwritingBoxId(boxId) }
    fun endHandwriting() { setActiveHandwritingBoxId(null) }

    /** Start of an ink stroke. The ink colour comes from the border of the box it touches;
        in AI mode that box becomes the handwriting target. */
    fun beginInkStrokeAt(hitBoxId: String?, x: Float, y: Float, defaultW: Float, defaultH: Float) {
        // Reset on every stroke start, so a missed box or unknown id leaves null rather than the
        // previous box's colour.
        activeInkColorHex = hitBoxId?.let { id -> boxes.firstOrNull { it.id == id }?.borderColorHex }
        inkBatchActive = true
        if (writingMode?.ai == true && hitBoxId != null) setActiveHandwritingBoxId(hitBoxId)
    }

    private fun isNearBox(box: CanvasBox, x: Float, y: Float): Boolean {
        val pad = 180f
        return x >= box.x - pad && x <= box.x + box.width + pad &&
               y >= box.y - pad && y <= box.y + box.height + pad
    }

    /** Append one finished stroke; highlighter strokes get a fixed width. In AI mode the
        ink monitor is armed, otherwise all strokes so far count as preserved. */
    fun addInkStroke(stroke: InkStroke) {
        // Checked before pushUndo so an empty stroke leaves no undo entry.
        if (stroke.points.isEmpty()) return
        // No strokes are added while erasing.
        if (eraserMode) return
        val isHl = inkTool == InkTool.HIGHLIGHTER
        pushUndo(coalesce = true)
        // Colour precedence: the stroke's own colour, then the selected ink colour, then the
        // border colour of the box touched when the stroke began.
        val color = stroke.colorHex ?: inkColorHex ?: activeInkColorHex
        // Highlighter strokes get width 22 whatever the stroke carried.
        inkStrokes += stroke.copy(colorHex = color, widthDp = if (isHl) 22f else inkWidthDp, highlighter = isHl)
        inkBoundsDirty = true
        // Outside AI mode every stroke so far, this one included, counts as preserved.
        if (writingMode?.ai == true) armInkMonitor() else inkPreservedCount = inkStrokes.size
    }
}
