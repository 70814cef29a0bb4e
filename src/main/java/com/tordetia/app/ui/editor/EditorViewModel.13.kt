package com.tordetia.app.ui.editor

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.tordetia.app.data.CanvasBox
import com.tordetia.app.data.TextSpan
import com.tordetia.app.data.repo.NoteRepository
import com.tordetia.app.data.toAnnotatedString
import com.tordetia.app.data.toPlainText
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EditorViewModel(
    private val repo: NoteRepository,
    private val pageId: String
) : ViewModel() {

    val boxes: SnapshotStateList<CanvasBox> = mutableStateListOf()

    private val navigationEvents = Channel<String>()
    private val messages = Channel<String>()

    // Whether the user has actually changed anything this session.
    private var userHasEdited = false
    private val pendingBoxIds = linkedSetOf<String>()

    // Box text recorded per box id when a selection is separated into its own box.
    private val elevatedBoxText = mutableMapOf<String, String>()

    // ---- AI auto-link ----

    private val _autoLinkState = MutableStateFlow<AutoLinkState>(AutoLinkState.Idle)
    val autoLinkState: StateFlow<AutoLinkState> = _autoLinkState.asStateFlow()

    fun onLinkTap(linkTitle: String) {
        viewModelScope.launch {
            persist()
            // Navigation happens only when ensurePageAndLink returns a non-null value.
            repo.ensurePageAndLink(pageId, linkTitle)?.let { navigationEvents.send(it) }
        }
    }

    /**
     * Asks the AI to wrap phrases that match existing page titles in [[links]]
     * and exposes the result as a preview, or an error, through [autoLinkState].
     */
    fun autoLink() {
        // This blocks a second request while one is in flight; every path below leaves Loading, so
        // the guard cannot stick.
        if (_autoLinkState.value is AutoLinkState.Loading) return

        _autoLinkState.value = AutoLinkState.Loading
        viewModelScope.launch {
            persist()

            val plain = boxes.joinToString("\n") { toPlainText(it.spans) }
            if (plain.isBlank()) {
                _autoLinkState.value = AutoLinkState.Error("Nothing to link — write something first.")
                return@launch
            }

            val allPages = withContext(Dispatchers.IO) { autoLinkTitles(this@EditorViewModel) }
            val titles = allPages.filter { it.isNotBlank() }
            if (titles.isEmpty()) {
                _autoLinkState.value = AutoLinkState.Error("No other pages exist to link to. Create some pages first.")
                return@launch
            }

            // System prompt tells the AI to find text phrases in the input that
            // match an existing page title and wrap them in [[ ]], leaving
            // everything else untouched.
            val systemPrompt = """
                You are a note-linking assistant. Your task is to insert [[wiki links]] into the 
                provided note text by matching phrases to existing page titles. Rules:
                - Only add links to titles that are an exact or close match to phrases in the text.
                - Do not change or rewrite the text itself — only wrap matching phrases in [[brackets]].
                - If no good matches exist, return the original text unchanged.
                - Existing page titles to choose from: ${titles.joinToString(", ")}
            """.trimIndent()

            var answer: Result<String>? = null
            // If aiAction reports false, answer is never read and the state returns to Idle
            // instead of showing an error.
            if (aiAction { answer = repo.linkEngine.generateText(plain, systemPrompt) }) {
                answer?.fold(
                    onSuccess   = { result ->
                        if (result != plain && result.isNotBlank()) {
                            _autoLinkState.value = AutoLinkState.Preview(result)
                        } else {
                            _autoLinkState.value = AutoLinkState.Error("Couldn't find any good link targets in the text.")
                        }
                    },
                    onFailure = { err ->
                        _autoLinkState.value = AutoLinkState.Error(err.message ?: "Auto-linking failed. Try again.")
                    },
                )
            } else {
                _autoLinkState.value = AutoLinkState.Idle
            }
        }
    }

    /**
     * Applies the AI-linked version of the note text.
     * [linkedText] becomes the only box's content.
     */
    fun applyAutoLink(linkedText: String) {
        // The snapshot is taken before any box is replaced or removed, so undo can bring back
        // every dropped box.
        pushUndo(coalesce = false)

        // If the canvas is empty, one box is created to hold the text.
        if (boxes.isEmpty()) {
            boxes.add(CanvasBox(x = 20f, y = 20f, width = 250f, height = 56f,
                spans = listOf(TextSpan(linkedText))))
        } else {
            // Put the whole linked text in the first bubble, remove the others.
            val first = boxes[0]
            boxes[0] = first.copy(spans = listOf(TextSpan(linkedText)))
            // This removes from the end until only the first box, which now holds the linked text,
            // is left.
            while (boxes.size > 1) boxes.removeAt(boxes.lastIndex)
        }

        _autoLinkState.value = AutoLinkState.Idle
        saveNow()
    }

    fun dismissAutoLink() {
        _autoLinkState.value = AutoLinkState.Idle
    }

    // ---- Follow-up actions ----

    var followUpBusy by mutableStateOf<FollowUpKind?>(null)
        private set
    var followUpProgress by mutableStateOf<String?>(null)
        private set
    var studyReport by mutableStateOf<StudyEditReport?>(null)
        private set

    /**
     * Splits the selected text in the focused box into its own bubble. The
     * non-empty parts around it become sibling bubbles.
     */
    fun separateSelectionForAi() {
        val boxId = focusedBoxId ?: return
        val index = boxes.indexOfFirst { it.id == boxId }
        if (index < 0) return
        val current = boxes[index]
        // Boxes with an embed are never split.
        if (current.embed != null) return

        val text = toPlainText(current.spans)
        val selection = focusedBoxSelection.selection
        // The selection can run backwards (start > end), so min/max order it. coerceIn keeps both
        // ends within the text; for example, (8, 3) on a 10-char text gives start 3 and end 8.
        val start = min(selection.start, selection.end).coerceIn(0, text.length)
        val end = max(selection.start, selection.end).coerceIn(0, text.length)
        val before = text.substring(0, start).trim()
        val selected = text.substring(start, end).trim()
        val after = text.substring(end).trim()

        if (selected.isEmpty()) {
            messages.trySend("Select the text you want as its own section first.")
            return
        }
        // With no text around the selection the split would yield just the same box, so it returns
        // before pushUndo and leaves no empty undo entry.
        if (before.isEmpty() && after.isEmpty()) return

        // This runs only after every early return, so rejected attempts never add an undo entry.
        pushUndo(coalesce = false)
        // Empty pieces are dropped, so pieces and selectedIds stay the same length and zip pairs
        // each id with its own text.
        val pieces = listOf(before, selected, after).filter { it.isNotEmpty() }
        val selectedIds = mutableListOf<String>()
        pieces.forEachIndexed { pieceIndex, piece ->
            if (pieceIndex == 0) {
                boxes[index] = current.copy(spans = listOf(TextSpan(piece)))
                selectedIds += current.id
            } else {
                // This is the box placed in the previous iteration, so each new bubble sits 16
                // below the one above it rather than all stacking at the same y.
                val previous = boxes[index + pieceIndex - 1]
                val box = CanvasBox(
                    x = current.x,
                    y = previous.y + previous.height + 16f,
                    width = current.width,
                    height = 56f,
                    spans = listOf(TextSpan(piece))
                )
                boxes.add(index + pieceIndex, box)
                selectedIds += box.id
            }
        }
        // Record each piece's text and drop its id from the pending set.
        selectedIds.zip(pieces).forEach { (id, piece) ->
            elevatedBoxText[id] = piece
            pendingBoxIds.remove(id)
        }
        // Index 0 is the selection when nothing precedes it; otherwise "before" occupies 0 and the
        // selection is 1. For example, before="a", selected="b", after="" gives pieces ["a","b"],
        // so focus goes to selectedIds[1].
        val focusId = selectedIds[if (before.isEmpty()) 0 else 1]
        focusedBoxId = focusId
        focusedBoxSelection = TextFieldValue(
            text = boxes.first { it.id == focusId }.spans.toAnnotatedString(),
            selection = TextRange.Zero
        )
        userHasEdited = true
        saveNow()
    }
}
