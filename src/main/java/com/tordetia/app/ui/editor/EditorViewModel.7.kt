package com.tordetia.app.ui.editor

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tordetia.app.TordetiaApp
import com.tordetia.app.data.CanvasBox
import com.tordetia.app.data.RichText
import com.tordetia.app.data.TextSpan
import com.tordetia.app.data.WritingMode
import com.tordetia.app.data.db.Page
import com.tordetia.app.data.repo.NoteRepository
import com.tordetia.app.data.settings.SettingsRepository
import com.tordetia.app.data.toAnnotatedString
import com.tordetia.app.data.toPlainText
import com.tordetia.app.ink.InkStroke
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class EditorViewModel(
    app: TordetiaApp,
    private val pageId: String
) : ViewModel() {

    private val repo: NoteRepository = app.repository
    private val settingsRepository: SettingsRepository = app.settingsRepository
    private val appScope: CoroutineScope = app.applicationScope

    // --- Pen mode (Write) --------------------------------------------

    /** Whether a stylus is available. */
    private val penAvailable: StateFlow<Boolean> = StylusTracker.penAvailable

    private val boxes = mutableStateListOf<CanvasBox>()

    private val inkStrokes = mutableStateListOf<InkStroke>()

    /** Set once the user changes the content of a box. */
    private var userHasEdited: Boolean = false

    // Running AI elevation; cancelled when AI mode is turned off.
    private var elevateJob: Job? = null

    // Ids of boxes edited by the user; cleared when AI mode is turned off.
    private val pendingBoxIds = LinkedHashSet<String>()

    /** Number of ink strokes present when AI mode was turned on. */
    private var inkPreservedCount: Int = 0

    /** AI suggestions per box id; cleared when AI mode is turned off. */
    private val pendingBoxSuggestions = mutableStateMapOf<String, BoxSuggestion>()

    companion object {
        fun factory(app: TordetiaApp, pageId: String): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                // The cast is unchecked: this factory returns an EditorViewModel whatever class is
                // requested.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T = EditorViewModel(app, pageId) as T
            }
    }

    fun editDocument(value: TextFieldValue) {
        // With no document box yet, empty input creates nothing. The first non-empty edit creates
        // the box.
        val id = documentBoxId ?: run {
            if (value.text.isEmpty()) return
            createDocumentBox()
        }
        val index = boxes.indexOfFirst { it.id == id }
        if (index < 0) return
        val current = boxes[index].spans
        val cur = current.toPlainText()
        var newSpans = current
        if (value.text != cur) {
            // Text changed: the pending typing style applies to the inserted text and is
            // consumed here.
            val caret = if (value.selection.collapsed) value.selection.start else null
            newSpans = RichText.applyEdit(current, value.text, caretBefore = caret, typingStyle = docTypingStyle)
            pushUndo(coalesce = true)
            boxes[index] = boxes[index].copy(spans = newSpans)
            userHasEdited = true
            pendingBoxIds.add(id)
            docTypingStyle = null
        } else if (focusedBoxId == id && value.selection != focusedBoxSelection.selection) {
            // Caret or range moved (arrows, Home/End, click): release the typing format,
            // the next typed run picks up the style at the new caret.
            docTypingStyle = null
        }
        focusedBoxId = id
        // The value is rebuilt from the spans so the field shows the styled text, not the plain
        // text it reported.
        focusedBoxSelection = TextFieldValue(newSpans.toAnnotatedString(), value.selection, value.composition)
    }

    /** Places the caret in the document box at [offset], clamped to its text. */
    fun placeDocumentCaret(offset: Int) {
        val id = documentBoxId ?: return
        val spans = documentSpans
        focusedBoxId = id
        val annotated = spans.toAnnotatedString()
        // The total length bounds the clamp. With spans "ab" and "cde", end is 5, so offset 9
        // becomes 5 and -2 becomes 0.
        val end = spans.sumOf { it.text.length }
        focusedBoxSelection = TextFieldValue(annotated, TextRange(offset.coerceIn(0, end)))
        docTypingStyle = null
    }

    fun onDocumentFocused() {
        val id = documentBoxId ?: return
        if (focusedBoxId != id) focusedBoxId = id
    }

    /** Style shown for the document's current selection or caret. */
    val documentStyle: DocStyleState
        get() {
            val spans = documentSpans
            val range = documentSelection()
            // The selection can be reversed when dragged backwards, so start and end are ordered
            // first.
            val s = minOf(range.start, range.end)
            val e = maxOf(range.start, range.end)
            // While a typing style is staged, the range is ignored, so the toolbar shows the
            // staged style.
            val ranged = e > s && docTypingStyle == null
            // The pending typing style wins; otherwise the style at the caret, or of the
            // selection's first character.
            val probe = docTypingStyle ?: if (ranged) RichText.styleAt(spans, s + 1) else RichText.styleAt(spans, s)
            // A toggle reads on for a range only if every span in it has it.
            fun on(p: (TextSpan) -> Boolean): Boolean {
                if (!ranged) return p(probe)
                var pos = 0
                for (span in spans) {
                    val spanEnd = pos + span.text.length
                    // A span counts if it overlaps [s, e) by at least one character; spans wholly
                    // before or after the range are not checked.
                    if (spanEnd > s && pos < e && !p(span)) return false
                    pos = spanEnd
                }
                return true
            }
            return DocStyleState(
                bold = on { it.bold }, italic = on { it.italic },
                underline = on { it.underline }, strikethrough = on { it.strikethrough },
                textColorHex = probe.colorHex, highlightHex = probe.highlightHex,
                fontFamily = probe.fontFamily, fontSizeSp = probe.fontSizeSp
            )
        }

    /**
     * Applies [action] to the selected document text as one undoable step. With an empty
     * selection the style is staged in [docTypingStyle] for the next typed text.
     */
    fun formatDocument(action: DocFormat) {
        val spans = documentSpans
        val range = documentSelection()
        val s = minOf(range.start, range.end)
        val e = maxOf(range.start, range.end)
        // Without a document box there is nothing to restyle, so the style is only staged.
        val ranged = e > s && documentBoxId != null
        val base = docTypingStyle ?: RichText.styleAt(spans, s)
        // A toggle turns on unless the whole range (or the caret style) already has it.
        fun turnOn(p: (TextSpan) -> Boolean): Boolean {
            if (!ranged) return !p(base)
            var pos = 0
            for (span in spans) {
                val spanEnd = pos + span.text.length
                if (spanEnd > s && pos < e && !p(span)) return true
                pos = spanEnd
            }
            return false
        }
        val transform: (TextSpan) -> TextSpan = when (action) {
            // The direction is decided once for the whole range, so mixed text is unified. With
            // one bold and one plain span selected, turnOn is true and both become bold.
            DocFormat.Bold -> turnOn { it.bold }.let { on -> { sp: TextSpan -> sp.copy(bold = on) } }
            DocFormat.Italic -> turnOn { it.italic }.let { on -> { sp: TextSpan -> sp.copy(italic = on) } }
            DocFormat.Underline -> turnOn { it.underline }.let { on -> { sp: TextSpan -> sp.copy(underline = on) } }
            DocFormat.Strikethrough -> turnOn { it.strikethrough }.let { on -> { sp: TextSpan -> sp.copy(strikethrough = on) } }
            DocFormat.Clear -> ({ sp: TextSpan -> sp.clearStyle() })
            is DocFormat.TextColor -> { sp: TextSpan -> sp.copy(colorHex = action.hex) }
            is DocFormat.Highlight -> { sp: TextSpan -> sp.copy(highlightHex = action.hex) }
            is DocFormat.Font -> { sp: TextSpan -> sp.copy(fontFamily = action.family) }
            is DocFormat.Size -> { sp: TextSpan -> sp.copy(fontSizeSp = action.sizeSp) }
        }

        val id = documentBoxId
        if (ranged && id != null) {
            // If the document box is gone, this returns before pushing undo, so no empty step is
            // recorded.
            val index = boxes.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: return
            // Formatting is never coalesced, so each format action is its own undo step, unlike
            // typing.
            pushUndo(coalesce = false)
            val restyled = RichText.restyle(boxes[index].spans, s, e, transform)
            boxes[index] = boxes[index].copy(spans = restyled)
            userHasEdited = true
            // The range's plain text is unchanged, so the displayed annotated string keeps
            // its selection while its styles catch up.
            focusedBoxSelection = focusedBoxSelection.copy(annotatedString = restyled.toAnnotatedString())
        } else {
            // Empty selection: the style is staged and attached to what the caret next
            // types (see editDocument).
            docTypingStyle = transform(base)
        }
    }

    /**
     * A page opens in Write mode when its stored mode is a handwriting one and either a pen
     * is available or the page already has ink.
     */
    fun opensAsWrite(page: Page): Boolean {
        // An unknown stored mode opens the page as not Write.
        val mode = WritingMode.fromStorage(page.writingMode) ?: return false
        if (!mode.handwriting) return false
        if (!penAvailable.value) {
            // Content that fails to deserialize counts as having no ink.
            val hasInk = runCatching {
                CanvasBox.deserializeContent(page.body).strokes.isNotEmpty()
            }.getOrDefault(false)
            if (!hasInk) return false
        }
        return true
    }

    /** [opensAsWrite] for the page with [pageId]. */
    suspend fun opensAsWrite(pageId: String): Boolean =
        repo.observePage(pageId).first()?.let { opensAsWrite(it) } ?: false

    fun changeWritingMode(mode: WritingMode) {
        val old = writingMode
        if (old == mode) return
        // Entering Write needs ink — a pen, or ink already on the page.
        if (mode.handwriting && old?.handwriting == false && !penAvailable.value && inkStrokes.isEmpty()) {
            return
        }
        // AI is entered only from a known non-AI mode, so the ink count is recorded only then.
        val goesAi = old != null && !old.ai && mode.ai
        if (goesAi) {
            inkPreservedCount = inkStrokes.size
        }
        disarmInkMonitor()
        if (!mode.ai) {
            elevateJob?.cancel() // Cancel a running elevation when AI mode is turned off
            pendingBoxIds.clear()
            pendingBoxSuggestions.clear()
        }
        writingMode = mode
        // Saving runs on the application scope, so it can finish after this ViewModel is cleared.
        // Each save has its own runCatching, so one failure does not skip the other.
        appScope.launch {
            runCatching { repo.setPageWritingMode(pageId, mode.name) }
            runCatching { settingsRepository.saveLastWritingMode(mode.name) }
        }
    }

}
