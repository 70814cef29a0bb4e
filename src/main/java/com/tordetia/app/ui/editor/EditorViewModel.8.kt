package com.tordetia.app.ui.editor

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextDecoration
import androidx.lifecycle.ViewModel
import com.tordetia.app.data.AttachmentPlacement
import com.tordetia.app.data.CanvasBox
import com.tordetia.app.data.Embed
import com.tordetia.app.data.EmbedKind
import com.tordetia.app.data.FormatAction
import com.tordetia.app.data.FormatRequest
import com.tordetia.app.data.MinimizedShape
import com.tordetia.app.data.TextSpan
import com.tordetia.app.data.styleAt
import kotlinx.coroutines.flow.MutableSharedFlow
import java.util.Locale

class EditorViewModel : ViewModel() {

    // When a minimized box's semi-open bubble is shown over the canvas, its id.
    var semiOpenBoxId by mutableStateOf<String?>(null)
        private set

    fun onTitleChange(value: String) {
        pushUndo(true)
        title = value
        userHasEdited = true
    }

    fun updateBoxSpans(boxId: String, spans: List<TextSpan>) {
        pushUndo(true)
        val i = boxes.indexOfFirst { it.id == boxId }
        if (i >= 0) {
            boxes[i] = boxes[i].copy(spans = spans)
            userHasEdited = true
            pendingBoxIds.add(boxId)
        }
    }

    fun onSelectionChange(boxId: String, value: TextFieldValue) {
        focusedBoxId = boxId
        focusedBoxSelection = value
    }

    val hasTextSelection: Boolean
        get() {
            if (focusedBoxId == null) return false
            val tv = focusedBoxSelection
            if (tv.selection.collapsed) return false
            val txt = tv.annotatedString.text
            // A backward selection has start after end, so order the ends first. Clamp them in
            // case the selection outlasts a text edit that shortened it.
            val s = minOf(tv.selection.start, tv.selection.end).coerceIn(0, txt.length)
            val e = maxOf(tv.selection.start, tv.selection.end).coerceIn(0, txt.length)
            // A selection of only whitespace counts as no selection.
            return txt.substring(s, e).isNotBlank()
        }

    /** Focus a box without disturbing any text selection state. */
    fun onBoxFocused(boxId: String) { focusedBoxId = boxId }

    fun clearBoxFocus() {
        focusedBoxId = null
        focusedBoxSelection = TextFieldValue("")
        // Deselecting the box also drops connector selection.
        selectedConnectorId = null
    }

    fun getActiveFormatting(): FormattingState {
        if (focusedBoxId == null) return FormattingState()
        val tv = focusedBoxSelection
        if (tv.annotatedString.text.isEmpty()) return FormattingState()
        // A caret at the end of the text (pos == length) reads the style of the last character,
        // since no character sits after it.
        val pos = tv.selection.start.coerceIn(0, tv.annotatedString.text.length - 1)
        val style = tv.annotatedString.styleAt(pos)
        val deco = style.textDecoration
        val bold = style.fontWeight == FontWeight.Bold
        val italic = style.fontStyle == FontStyle.Italic
        val uline = deco?.contains(TextDecoration.Underline) == true
        val strike = deco?.contains(TextDecoration.LineThrough) == true
        // Nearly transparent or unspecified colors report null. Otherwise the result is #AARRGGBB,
        // e.g. opaque red gives "#FFFF0000". Locale.ROOT keeps the hex digits ASCII.
        val colorHex = if (style.color.alpha < 0.01f || style.color == Color.Unspecified) null
            else String.format(Locale.ROOT, "#%08X", style.color.toArgb())
        // An unspecified font size has a NaN value and is reported as null.
        val size = style.fontSize.value.takeIf { !it.isNaN() }
        return FormattingState(bold, italic, uline, strike, colorHex, size)
    }

    private val _formatRequests = MutableSharedFlow<FormatRequest>()

    fun requestFormat(action: FormatAction) {
        // Without a focused box the request is dropped.
        val boxId = focusedBoxId ?: return
        _formatRequests.tryEmit(FormatRequest(boxId, action))
    }

    /** Create a new rich text canvas box at the given stage position. Returns its id. */
    fun addBox(x: Float, y: Float, w: Float, h: Float): String {
        pushUndo(false)
        val box = CanvasBox(
            x = x, y = y, width = w, height = h,
            spans = listOf(TextSpan(""))
        )
        boxes += box
        userHasEdited = true
        return box.id
    }

    /** Create an embed box from an attachment, placed below existing boxes. */
    fun addEmbedBox(placement: AttachmentPlacement) {
        pushUndo(false)
        // The embed goes 24 below the lowest bottom edge. Boxes ending at 100 and 300 give y =
        // 324; an empty canvas gives y = 24.
        val bottom = boxes.maxOfOrNull { it.y + it.height } ?: 0f
        val yPos = bottom + 24f
        val embedHeight = if (placement.kind == EmbedKind.IMAGE) 200f else 56f
        boxes += CanvasBox(
            x = 20f,
            y = yPos,
            width = 280f,
            height = embedHeight,
            spans = emptyList(),
            embed = Embed(placement.kind, placement.displayName, placement.filePath)
        )
        userHasEdited = true
        // Embeds are saved at once rather than waiting for the next save.
        saveNow()
    }

    fun removeBox(boxId: String) {
        pushUndo(false)
        boxes.removeAll { it.id == boxId }
        // Connectors touching the removed box go too, so none point to a missing id.
        connectors.removeAll { it.fromId == boxId || it.toId == boxId }
        if (focusedBoxId == boxId) {
            focusedBoxId = null
            focusedBoxSelection = TextFieldValue("")
        }
        // Clear every reference to the removed id so no later action targets it.
        if (activeHandwritingBoxId == boxId) activeHandwritingBoxId = null
        if (connectSourceBoxId == boxId) connectSourceBoxId = null
        pendingBoxIds.remove(boxId)
        elevatedBoxText.remove(boxId)
        pendingBoxSuggestions.remove(boxId)
        userHasEdited = true
    }

    /**
     * Record the measured size of a box. Does NOT mark the document as edited.
     */
    fun updateBoxGeometry(boxId: String, actualWidth: Float, actualHeight: Float) {
        val i = boxes.indexOfFirst { it.id == boxId }
        if (i < 0) return
        val b = boxes[i]
        // A minimized box keeps its fixed size; don't overwrite it with the measured size.
        if (b.minimized) return
        // Write only on a real change. This path pushes no undo and leaves userHasEdited alone.
        if (b.width != actualWidth || b.height != actualHeight) {
            boxes[i] = b.copy(width = actualWidth, height = actualHeight)
        }
    }

    private var resizeUndoPushed = false

    fun resizeBox(boxId: String, width: Float, height: Float) {
        val i = boxes.indexOfFirst { it.id == boxId }
        if (i < 0) return
        var b = boxes[i]
        if (b.width == width && b.height == height) return
        // A drag pushes one undo entry, at its first change. endBoxResize must run when the drag
        // ends, or the next drag records no undo.
        if (!resizeUndoPushed) {
            pushUndo(false)
            resizeUndoPushed = true
        }
        boxes[i] = b.copy(width = width, height = height)
    }

    fun endBoxResize() {
        // Re-arms the single undo push for the next resize.
        resizeUndoPushed = false
    }

    /** Set the border color of the focused box, or null to reset. */
    fun setBoxBorderColor(hex: String?) {
        val boxId = focusedBoxId ?: return
        pushUndo(false)
        val i = boxes.indexOfFirst { it.id == boxId }
        if (i >= 0) {
            boxes[i] = boxes[i].copy(borderColor = hex)
            userHasEdited = true
        }
    }

    /** Border colors offered for boxes. */
    val boxBorderChoices: List<String>

    /** Toggle minimize on the focused box. */
    fun toggleMinimizeFocusedBox() {
        val id = focusedBoxId ?: return
        val box = boxes.firstOrNull { it.id == id } ?: return
        pushUndo(false)
        setMinimized(id, !box.minimized)
    }

    /** Expand a minimized box back to full size and focus it, undoably. */
    fun expandMinimized(boxId: String) {
        // getOrNull turns the -1 of a missing id into null.
        val box = boxes.getOrNull(boxes.indexOfFirst { it.id == boxId }) ?: return
        if (!box.minimized) return
        pushUndo(false)
        setMinimized(boxId, false)
        focusedBoxId = boxId
        semiOpenBoxId = null
    }

    /** Show the semi-open bubble for a minimized box. */
    fun openSemiOpen(boxId: String) { semiOpenBoxId = boxId }

    /** Collapse the semi-open bubble. UI-only. */
    fun closeSemiOpen() { semiOpenBoxId = null }

    fun setMinimizedShape(boxId: String, shape: MinimizedShape) {
        val i = boxes.indexOfFirst { it.id == boxId }
        val b = boxes.getOrNull(i) ?: return
        // Only minimized boxes take a shape, and an unchanged shape adds no undo entry.
        if (!b.minimized || b.minimizedShape == shape) return
        pushUndo(false)
        boxes[i] = b.copy(minimizedShape = shape)
    }

    /**
     * Shrink a box to (or expand from) a fixed tiny attachment. On minimize the current size is
     * remembered and the box becomes a compact fixed square; on expand it is restored.
     */
    private fun setMinimized(boxId: String, minimized: Boolean) {
        val i = boxes.indexOfFirst { it.id == boxId }
        val b = boxes.getOrNull(i) ?: return
        if (minimized) {
            // A box being minimized can't stay focused or semi-open.
            if (focusedBoxId == boxId) focusedBoxId = null
            if (semiOpenBoxId == boxId) semiOpenBoxId = null
        }
        // Minimizing saves the full size before shrinking to 64x64, e.g. 280x200 becomes 64x64 and
        // expands back to 280x200. With no saved size, expanding keeps the current size.
        val next = if (minimized) {
            b.copy(width = 64f, height = 64f,
                minimized = true, fullWidth = b.width, fullHeight = b.height)
        } else {
            b.copy(width = b.fullWidth ?: b.width, height = b.fullHeight ?: b.height, minimized = false)
        }
        boxes[i] = next
        userHasEdited = true
    }

    /** Start/cancel connecting the focused box. */
    fun toggleConnectMode() {
        // Starting with no focused box leaves connect mode off.
        connectSourceBoxId = if (connectSourceBoxId == null) focusedBoxId else null
    }

}
