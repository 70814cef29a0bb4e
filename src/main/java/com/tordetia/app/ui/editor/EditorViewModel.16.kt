package com.tordetia.app.ui.editor

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.tordetia.app.data.AiApplyMode
import com.tordetia.app.data.AiMarkdown
import com.tordetia.app.data.CanvasBox
import com.tordetia.app.data.RichText
import com.tordetia.app.data.TextSpan
import com.tordetia.app.data.toAnnotatedString
import com.tordetia.app.data.toPlainText
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

// ─── State holder ─────────────────────────────────────────────────────────────

/**
 * Editor state for the board's text boxes and every action on them (type,
 * save, undo, AI assist). The UI simply observes and delegates here.
 */
class EditorViewModel : ViewModel() {

    /** One-shot messages (errors, warnings) waiting for the UI to show as a toast. */
    private val messages = Channel<String>(capacity = Channel.BUFFERED)

    // The model: a list of boxes, each a rich-text run with its own place on
    // the page.
    val boxes: SnapshotStateList<CanvasBox> = mutableStateListOf()

    private var userHasEdited = false

    /** Proposals the user hasn't answered yet, by box id. */
    val pendingBoxSuggestions: SnapshotStateMap<String, BoxSuggestion> = mutableStateMapOf()

    // ── Chat ──────────────────────────────────────────────────────────────────
    private val _chatMessages = MutableStateFlow<List<ChatMessage>>(emptyList())
    /** Every question and answer in the chat, oldest first. */
    val chatMessages: StateFlow<List<ChatMessage>> = _chatMessages
    var chatBusy by mutableStateOf(false)
        private set

    /**
     * Summarises the targets part by part into bullets. A selection is replaced
     * in place; otherwise a "Summary" block goes at the top of the first
     * target's box, replacing any earlier one. Applied at once unless the apply
     * mode asks for confirmation, in which case it waits as a suggestion.
     */
    private suspend fun summarise(targets: List<StudyTarget>, selection: Boolean) {
        val autoApply = aiApplyMode != AiApplyMode.CONFIRM
        // Only the first target chooses the box and, for a selection, the range that gets
        // replaced.
        val target = targets.first()
        val source = if (selection) {
            target.snapshot.substring(target.start, target.end)
        } else {
            targets.joinToString("\n") { it.snapshot }.trim()
        }
        if (StudyEdit.words(source) < 5) {
            messages.trySend("There's nothing long enough to summarise yet — write a sentence or two first.")
            return
        }
        val chunks = StudyEdit.parts(source, 0, source.length, StudyEdit.maxPartChars(FollowUpKind.SUMMARISE), 1, false)
        val points = mutableListOf<String>()
        val corrections = mutableListOf<String>()
        var checked = false
        for ((index, chunk) in chunks.withIndex()) {
            // Progress text appears only when there is more than one part.
            followUpProgress = if (chunks.size > 1) "${index + 1} of ${chunks.size}" else null
            val text = source.substring(chunk.start, chunk.end)
            val context = StudyEdit.Context(title)
            when (val r = askStudyEdit(FollowUpKind.SUMMARISE, text, context)) {
                is StudyEdit.Outcome.Failed -> {
                    messages.trySend(r.message)
                    return
                }
                StudyEdit.Outcome.Kept -> {}
                is StudyEdit.Outcome.Done -> {
                    points += StudyEdit.asBullets(r.reply.note)
                    corrections += r.reply.corrections
                    checked = checked || r.reply.checked
                }
            }
        }

        // If every part was kept or came back blank, only a no-change report is shown and the box
        // is left as it is.
        val bullets = points.filter { it.isNotBlank() }.joinToString("\n")
        if (bullets.isBlank()) {
            studyReport = StudyEditReport(
                FollowUpKind.SUMMARISE,
                StudyEdit.headline(FollowUpKind.SUMMARISE, 0, 1, false),
                emptyList(),
                false,
            )
            return
        }

        // If the box was deleted while the summary ran, the result is dropped without a message.
        val index = boxes.indexOfFirst { it.id == target.boxId }
        if (index < 0) return
        val spans = boxes[index].spans
        val live = spans.toPlainText()
        val start: Int
        val end: Int
        val inserted: List<TextSpan>
        if (selection) {
            start = RichText.mapOffset(target.snapshot, live, target.start)
            // The mapped end is clamped to the start so the substring check below cannot throw if
            // the live text no longer maps in order.
            end = RichText.mapOffset(target.snapshot, live, target.end).coerceAtLeast(start)
            // The highlighted text must still read as it did when the summary was asked for.
            if (live.substring(start, end) != target.snapshot.substring(target.start, target.end)) {
                messages.trySend("You changed the highlighted text while it worked — highlight it again to summarise the new version.")
                return
            }
            inserted = AiMarkdown.toSpans(bullets, RichText.dominantStyle(spans, start, end), false)
        } else {
            // A negative end means there is no earlier Summary block, so the clamp makes the
            // replacement an insert at offset 0 that removes nothing.
            val old = StudyEdit.summaryBlockEnd(live)
            start = 0
            end = old.coerceAtLeast(0)
            val base = RichText.dominantStyle(spans, 0, live.length)
            // The gap after the block matches the box's own spacing: a blank line if the text
            // already uses paragraphs, otherwise a single newline.
            val gap = if (live.contains("\n\n")) "\n\n" else "\n"
            inserted = RichText.normalize(
                listOf(base.copy(text = "Summary", bold = true), base.copy(text = "\n")) +
                    AiMarkdown.toSpans(bullets, base, false) +
                    base.copy(text = gap)
            )
        }
        val updated = RichText.replaceRangeSpans(spans, start, end, inserted)
        val newText = updated.toPlainText()
        val insertedEnd = start + inserted.sumOf { it.text.length }
        if (autoApply) {
            // The undo step is taken before the box changes, so undo restores the text as it was
            // before the summary.
            pushUndo(false)
            boxes[index] = boxes[index].copy(spans = updated)
            // The marked range ends at the last inserted character, e.g. start 10 with 25 inserted
            // characters gives 10 to 34. The clamp keeps the end from falling before the start
            // when nothing was inserted.
            markRewritten(target.boxId, newText, start, (insertedEnd - 1).coerceAtLeast(start))
            // The caret lands just after the new bullets when a selection was summarised.
            // Otherwise the user's old selection is carried over onto the new text.
            if (focusedBoxId == target.boxId) {
                val sel = focusedBoxSelection.selection
                focusedBoxSelection = TextFieldValue(
                    updated.toAnnotatedString(),
                    if (selection) TextRange(insertedEnd)
                    else TextRange(
                        RichText.mapOffset(live, newText, sel.start),
                        RichText.mapOffset(live, newText, sel.end),
                    ),
                )
            }
            userHasEdited = true
            saveNow()
        } else {
            pendingBoxSuggestions[target.boxId] = BoxSuggestion(live, newText, updated)
        }
        studyReport = StudyEditReport(
            FollowUpKind.SUMMARISE,
            StudyEdit.headline(FollowUpKind.SUMMARISE, 1, 1, !selection),
            corrections.distinct(),
            checked,
            if (autoApply) emptyList() else listOf("Nothing changes until you press Apply."),
            autoApply,
        )
        // The end is remembered only once the change is actually applied.
        if (autoApply) rememberStudyEnd()
    }

    /** Asks the chat a question; ignored while empty or while an answer is still coming. */
    fun sendChat(question: String) {
        val text = question.trim()
        if (text.isEmpty() || chatBusy) return
        // The question is shown before the answer starts, so the chat stays in order.
        _chatMessages.value = _chatMessages.value + ChatMessage(true, text)
        chatBusy = true
        viewModelScope.launch {
            var answer: Result<String>? = null
            // If the AI action is refused, the block never runs and the answer stays null.
            val allowed = aiAction { answer = runCatching { askChat(text) } }
            // Busy is cleared before any reply is added, whatever the outcome.
            chatBusy = false
            if (!allowed) {
                _chatMessages.value = _chatMessages.value +
                    ChatMessage(false, "This week's AI actions are used up, so I can't answer that yet. See Settings → Plan.")
                return@launch
            }
            answer?.fold(
                onSuccess = {
                    val reply = it.trim()
                    if (reply.isNotEmpty()) {
                        _chatMessages.value = _chatMessages.value + ChatMessage(false, reply)
                    }
                },
                onFailure = {
                    _chatMessages.value = _chatMessages.value +
                        ChatMessage(false, "Sorry, I couldn't answer right now: ${it.message ?: "unknown error"}")
                },
            )
        }
    }

    fun clearChat() {
        _chatMessages.value = emptyList()
    }

    fun insertChatText(text: String) {
        appendTextBox(text)
    }
}
