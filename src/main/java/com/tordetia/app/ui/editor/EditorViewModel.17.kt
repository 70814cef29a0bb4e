package com.tordetia.app.ui.editor

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import com.tordetia.app.data.CanvasBox
import com.tordetia.app.data.TextSpan
import com.tordetia.app.data.patchWikiFragment
import com.tordetia.app.data.toAnnotatedString
import com.tordetia.app.data.toPlainText
import com.tordetia.app.ink.InkStroke
import com.tordetia.app.util.MemoryText
import kotlinx.coroutines.flow.first

class EditorViewModel(application: Application) : ViewModel() {

    /**
     * Index into `inkStrokes` where the current ink session started (-1 = not armed).
     */
    private var monitorStartCount: Int = -1

    /** Fresh ink that failed recognition, clearly marked until dismissed or erased. */
    val unreadableInk = mutableStateListOf<List<InkStroke>>()

    /** The system prompt for a chat reply, with the memory relevant to [snapshot]. */
    internal suspend fun chatSystem(snapshot: String): String {
        // Falls back to the first emitted settings while the cached value is null.
        val s = settings.value ?: settingsRepository.settings.first()
        val mem = MemoryText.buildContextBlock(memoryRepository.topChunks(snapshot)).orEmpty()
        return "You are a calm, precise study assistant working on this page's note. " +
            "Answer the student's latest question from the note and YOUR MATERIALS only; " +
            "if the answer isn't covered by either, say so plainly and suggest where they could " +
            "look. Keep answers short and conversational, and never invent facts." +
            s.boardPromptLine +
            "\n" + mem +
            "\nWrite any maths in plain text with Unicode symbols (for example × · ÷ ² ³ √ π θ " +
            "≤ ≥ ≠ → ∞), never in LaTeX or TeX markup: no \$…\$, \\(…\\), \\frac, \\cdot, " +
            "\\theta or similar."
    }

    /** Append a new text block below the lowest box. */
    private fun appendTextBox(text: String) {
        // Blank text adds nothing and records no undo step.
        if (text.isBlank()) return
        pushUndo(coalesce = false)
        // The anchor is the box whose bottom edge is lowest. With y=100 and height=56, the new box
        // goes at y=180. With no boxes it goes at (20, 20).
        val anchor = boxes.maxByOrNull { it.y + it.height }
        boxes.add(
            CanvasBox(
                x = anchor?.x ?: 20f,
                y = anchor?.let { it.y + it.height + 24f } ?: 20f,
                width = 250f, height = 56f,
                spans = listOf(TextSpan(text = text)),
            ),
        )
        userHasEdited = true
        saveNow()
    }

    // --- Ink ---

    var inkRunning by mutableStateOf(false)
        private set
    var inkStatus by mutableStateOf<String?>(null)
        private set
    var activeHandwritingBoxId by mutableStateOf<String?>(null)
        private set

    private fun armInkMonitor() {
        if (monitorStartCount < 0) {
            // Only the first arm sets the start; later calls keep it until disarmed. With 5
            // strokes it becomes 4, and it becomes 0 when there are none.
            monitorStartCount = (inkStrokes.size - 1).coerceAtLeast(0)
        }
    }

    private fun disarmInkMonitor() {
        monitorStartCount = -1
    }

    /** Drops erased strokes from the unreadable groups, and the groups left empty. */
    private fun forgetUnreadable(gone: Set<InkStroke>) {
        if (unreadableInk.isEmpty() || gone.isEmpty()) return
        // Strokes are matched by equality against the erased set, and groups that end up empty are
        // dropped.
        val kept = unreadableInk.map { group -> group.filterNot { it in gone } }
            .filter { it.isNotEmpty() }
        unreadableInk.clear()
        unreadableInk.addAll(kept)
        // Only the recognition-failure message is cleared, so other statuses stay visible.
        if (unreadableInk.isEmpty() && inkStatus?.startsWith("Couldn't read") == true) {
            inkStatus = null
        }
    }

    fun removeUnreadableInk() {
        val doomed = unreadableInk.flatten()
        if (doomed.isEmpty()) return
        pushUndo(coalesce = false)
        clearExactStrokes(doomed)
        unreadableInk.clear()
        inkStatus = null
        userHasEdited = true
    }

    // --- Drawing tools ---
    enum class InkTool { PEN, HIGHLIGHTER, ERASER, LASSO }

    var inkTool by mutableStateOf(InkTool.PEN)
        private set

    var inkColorHex by mutableStateOf<String?>(null)
        private set
    var inkWidthDp by mutableStateOf(3.5f)
        private set

    private var activeInkColorHex: String? = null

    fun selectInkTool(tool: InkTool) {
        inkTool = tool
        eraserMode = tool == InkTool.ERASER
        // Leaving the eraser restores a pen width if the current one isn't a preset.
        if (tool != InkTool.ERASER && inkWidthDp !in PEN_WIDTHS) {
            inkWidthDp = PEN_WIDTHS[1]
        }
    }

    fun selectInkColor(hex: String?) {
        inkColorHex = hex
        // Picking a colour while erasing switches to the pen, which also turns eraserMode off.
        if (inkTool == InkTool.ERASER) selectInkTool(InkTool.PEN)
    }

    fun selectInkWidth(dp: Float) {
        inkWidthDp = dp
        if (inkTool == InkTool.ERASER) selectInkTool(InkTool.PEN)
    }

    private fun captureInkColor(boxId: String) {
        activeInkColorHex = boxes.firstOrNull { it.id == boxId }?.borderColorHex
    }

    fun outgoingLinkTitles(): List<String> =
        WIKI_LINK.findAll(boxes.joinToString("\n") { it.spans.toPlainText() })
            .map { it.groupValues[1].trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .toList()

    /** The in-progress `[[query` fragment before the focused box's cursor, or null if no `[[` is open. */
    fun linkQuery(): String? {
        val focused = focusedBoxId ?: return null
        val text = boxes.find { it.id == focused }?.spans?.toPlainText() ?: return null
        // Clamped because the stored selection may be longer than the box's current text.
        val caret = focusedBoxSelection.selection.end.coerceIn(0, text.length)
        // Searches backward from the caret, so only the nearest opener counts. An opener sitting
        // at or right after the caret gives a start past it and is rejected below.
        val open = text.lastIndexOf("[[", caret)
        if (open < 0) return null
        val start = open + 2
        if (start > caret) return null
        val query = text.substring(start, caret)
        // A closed link between the opener and the caret means the caret is outside it. For
        // example, "[[a]] b|" yields "a]] b", which returns null.
        if ("]]" in query) return null
        return query
    }

    /** Suggestions for an in-progress [[query: existing titles that contain it, best first. */
    fun linkSuggestions(query: String): List<String> =
        pageTitles.filter { it.contains(query, ignoreCase = true) }
            .sortedWith(compareByDescending<String> { it.startsWith(query, ignoreCase = true) }.thenBy { it })
            .take(6)

    /** Replace the in-progress [[query with `[[title]]` in the focused box. */
    fun applyLinkSuggestion(title: String) {
        val focusedId = focusedBoxId ?: return
        val index = boxes.indexOfFirst { it.id == focusedId }
        if (index < 0) return
        // With no selection, the link is completed at the end of the text.
        val cursor = focusedBoxSelection?.selection?.end ?: boxes[index].spans.toPlainText().length
        // A null patch leaves the box untouched and records no undo step.
        val patch = patchWikiFragment(boxes[index].spans, cursor, title)
            ?: return
        pushUndo(coalesce = true)
        boxes[index] = boxes[index].copy(spans = patch.first)
        // The field is rebuilt so the caret lands at the position the patch returned.
        focusedBoxSelection = TextFieldValue(
            boxes[index].spans.toAnnotatedString(),
            TextRange(patch.second),
        )
        userHasEdited = true
        saveNow()
    }
}
