package com.tordetia.app.ui.editor

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import com.tordetia.app.data.AiApplyMode
import com.tordetia.app.data.AiMarkdown
import com.tordetia.app.data.CanvasBox
import com.tordetia.app.data.RichText
import com.tordetia.app.data.TextSpan
import com.tordetia.app.data.toAnnotatedString
import com.tordetia.app.data.toPlainText
import kotlinx.coroutines.channels.Channel
import java.util.concurrent.CancellationException

class EditorViewModel : ViewModel() {

    private val boxes: SnapshotStateList<CanvasBox> = mutableStateListOf()

    private val messages = Channel<String>(Channel.BUFFERED)

    /** Set once the user actually changes something, so navigating away can tell
     *  a real edit from just opening and leaving the page. */
    var userHasEdited = false
        private set

    private val pendingBoxSuggestions: SnapshotStateMap<String, BoxSuggestion> = mutableStateMapOf()

    // ----- Study edit -----
    // Splits each target into parts, asks for each part in turn and either
    // writes the answer straight into the box or collects it as a suggestion
    // to apply later, then reports what happened.
    private suspend fun rewriteParts(kind: FollowUpKind, targets: List<StudyTarget>, selection: Boolean) {
        class Work(val boxId: String, var start: Int, var end: Int, val heading: String?)

        val autoApply = aiApplyMode != AiApplyMode.CONFIRM
        // A selection may be a single word, but whole boxes need at least five words per part.
        val minWords = if (selection) 1 else 5
        val work = targets.flatMap { t ->
            StudyEdit.parts(t.snapshot, t.start, t.end, StudyEdit.maxPartChars(kind), minWords)
                .map { Work(t.boxId, it.start, it.end, it.heading) }
        }
        if (work.isEmpty()) {
            messages.trySend(
                "There's nothing long enough to ${kind.label.lowercase()} yet \u2014 write a sentence or two first."
            )
            return
        }
        // The text each box is believed to hold, kept up to date as parts are replaced.
        val known = targets.associate { it.boxId to it.snapshot }.toMutableMap()
        val initialSpans = targets.associate { t ->
            t.boxId to (boxes.firstOrNull { it.id == t.boxId }?.spans ?: emptyList())
        }
        val drafts = mutableMapOf<String, List<TextSpan>>()
        val corrections = mutableListOf<String>()
        var checked = false
        var changed = 0
        var editedMeanwhile = 0
        // Starts true so the first applied part pushes one undo step. Later parts share it until
        // the user edits in between.
        var needUndo = true
        var failure: String? = null
        var stopped = false

        // Follows edits the user made to a box while the model worked: moves the
        // remaining parts of that box along with the live text. False when the box is gone.
        fun followLiveText(boxId: String): Boolean {
            val live = boxes.firstOrNull { it.id == boxId }?.spans?.toPlainText() ?: return false
            val old = known[boxId] ?: return false
            if (live == old) return true
            work.filter { it.boxId == boxId }.forEach {
                it.start = RichText.mapOffset(old, live, it.start)
                it.end = RichText.mapOffset(old, live, it.end)
            }
            known[boxId] = live
            // The user's edit came between two replacements, so the next replacement pushes its
            // own undo step instead of merging into the earlier one.
            needUndo = true
            return true
        }

        try {
            for ((index, part) in work.withIndex()) {
                // Progress is shown only when there is more than one part.
                followUpProgress = if (work.size > 1) "${index + 1} of ${work.size}" else null
                // Only auto-apply follows live text. In confirm mode, parts refer to the snapshot
                // taken at the start.
                if (autoApply && !followLiveText(part.boxId)) continue
                val text = known[part.boxId] ?: continue
                val original = text.substring(part.start, part.end)
                // A user edit can shrink a part below minWords, so the check is repeated here.
                if (original.isBlank() || StudyEdit.words(original) < minWords) continue
                val context = StudyEdit.Context(title, part.heading)
                when (val r = askStudyEdit(kind, original, context)) {
                    is StudyEdit.Outcome.Failed -> {
                        failure = r.message
                        break
                    }
                    StudyEdit.Outcome.Kept -> {}
                    is StudyEdit.Outcome.Done -> {
                        val reply = r.reply
                        checked = checked || reply.checked
                        corrections += reply.corrections
                        if (autoApply) {
                            if (!followLiveText(part.boxId)) continue
                            // The user changed this very part meanwhile: leave it alone.
                            if (known.getValue(part.boxId).substring(part.start, part.end) != original) {
                                editedMeanwhile++
                                continue
                            }
                        }
                        val idx = boxes.indexOfFirst { it.id == part.boxId }
                        if (idx < 0) continue
                        val spans = if (autoApply) {
                            boxes[idx].spans
                        } else {
                            // In confirm mode the live box is never changed. Each part builds on
                            // the earlier draft of the same box, and offsets stay relative to the
                            // starting snapshot.
                            drafts[part.boxId] ?: initialSpans.getValue(part.boxId)
                        }
                        val current = known.getValue(part.boxId)
                        val blankLines = "\n\n" in current
                        val base = RichText.dominantStyle(spans, part.start, part.end)
                        var inserted = AiMarkdown.toSpans(reply.note, base, blankLines)
                        val bodyLength = inserted.sumOf { it.text.length }
                        var oldEnd = part.end
                        // A part that ran straight on into the next text gets a line break after it.
                        if (!selection && oldEnd + 1 < current.length && current[oldEnd] == ' ' &&
                            !current[oldEnd + 1].isWhitespace()
                        ) {
                            // The space after the part is swallowed and replaced by the line break
                            // below, so the sentence after it starts on its own line.
                            oldEnd++
                            inserted = inserted + base.copy(text = if (blankLines) "\n\n" else "\n")
                        }
                        val insertedLength = inserted.sumOf { it.text.length }
                        val updated = RichText.replaceRangeSpans(spans, part.start, oldEnd, inserted)
                        val delta = insertedLength - (oldEnd - part.start)
                        // Later parts of the same box shift by the length change. Replacing 10..30
                        // with 25 characters gives delta +5, so a part at 40..60 moves to 45..65.
                        // Parts before oldEnd keep their offsets.
                        work.filter { it !== part && it.boxId == part.boxId && it.start >= oldEnd }.forEach {
                            it.start += delta
                            it.end += delta
                        }
                        // The part now spans the inserted text, including any added line break, so
                        // followLiveText keeps mapping it correctly.
                        part.end = part.start + insertedLength
                        val newText = updated.toPlainText()
                        known[part.boxId] = newText
                        if (autoApply) {
                            if (needUndo) {
                                pushUndo(false)
                                needUndo = false
                            }
                            boxes[idx] = boxes[idx].copy(spans = updated)
                            // bodyLength excludes the added line break, so only the reply text is
                            // marked as rewritten.
                            markRewritten(part.boxId, newText, part.start, part.start + bodyLength)
                            if (focusedBoxId == part.boxId) {
                                val sel = focusedBoxSelection.selection
                                // A selection edit puts the cursor after the new text. Otherwise
                                // the user's old selection is mapped onto the new text.
                                focusedBoxSelection = TextFieldValue(
                                    updated.toAnnotatedString(),
                                    if (selection) TextRange(part.end)
                                    else TextRange(
                                        RichText.mapOffset(current, newText, sel.start),
                                        RichText.mapOffset(current, newText, sel.end),
                                    ),
                                )
                            }
                            userHasEdited = true
                            saveNow()
                        } else {
                            drafts[part.boxId] = updated
                        }
                        changed++
                    }
                }
            }
        } catch (c: CancellationException) {
            // Cancellation is rethrown so it still propagates. The finally block still stores
            // drafts and reports the parts already done.
            stopped = true
            throw c
        } finally {
            if (!autoApply) {
                drafts.forEach { (boxId, spans) ->
                    val snapshot = targets.first { it.boxId == boxId }.snapshot
                    pendingBoxSuggestions[boxId] = BoxSuggestion(snapshot, spans.toPlainText(), spans)
                }
            }
            val error = failure
            // A failure before any change only sends the message. Once something changed or the
            // user stopped, the report is shown.
            if (error != null && changed == 0 && !stopped) {
                messages.trySend(error)
            } else {
                studyReport = StudyEditReport(
                    kind,
                    StudyEdit.headline(kind, changed, work.size, false),
                    corrections.distinct(),
                    checked,
                    buildList {
                        if (stopped) add("Stopped. The parts already done stay; Ctrl+Z undoes them.")
                        if (error != null && !stopped) add("Stopped early: $error")
                        if (editedMeanwhile > 0) {
                            add(
                                if (editedMeanwhile == 1) "You edited 1 part while it worked, so that part was left alone."
                                else "You edited $editedMeanwhile parts while it worked, so they were left alone."
                            )
                        }
                        if (!autoApply && changed > 0) add("Nothing changes until you press Apply.")
                    },
                    autoApply && changed > 0,
                )
                if (autoApply && changed > 0) rememberStudyEnd()
            }
        }
    }
}
