package com.tordetia.app.ui.editor

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import com.tordetia.app.ai.AiProvider
import com.tordetia.app.data.AiApplyMode
import com.tordetia.app.data.CanvasBox
import com.tordetia.app.data.EnhanceStyle
import com.tordetia.app.data.toAnnotatedString
import com.tordetia.app.data.toPlainText

class EditorViewModel(
    private val aiProvider: AiProvider,
) : ViewModel() {

    private val boxes: SnapshotStateList<CanvasBox> = mutableStateListOf()

    /** Whether the user has edited this surface this session. */
    private var userHasEdited = false

    /**
     * Insertion order is kept, and a box is never listed twice.
     */
    private val pendingBoxIds = LinkedHashSet<String>()

    private val elevatedBoxText: MutableMap<String, String> = mutableMapOf()

    private val pendingBoxSuggestions: SnapshotStateMap<String, BoxSuggestion> = mutableStateMapOf()

    /**
     * Quietly rewrites the changed paragraphs of one box that have at least five
     * words, keeping a rewrite only if its note links survive. Paragraphs beyond
     * the batch leave the box pending for a later pass.
     */
    private suspend fun enhanceBoxQuietly(
        boxId: String,
        s: com.tordetia.app.data.settings.AppSettings,
        style: EnhanceStyle,
    ) {
        val box = boxes.firstOrNull { it.id == boxId } ?: return
        // Embedded boxes are never rewritten.
        if (box.embed != null) return
        val snapshot = box.spans.toPlainText()
        val previous = elevatedBoxText[boxId]
        // Blank text returns without being recorded, so it is reconsidered once it gets content.
        if (snapshot.isBlank() || snapshot == previous) return
        // Only paragraphs with five or more whitespace-separated words count. For example, "one
        // two three four" splits into 4 and is dropped.
        val changed = com.tordetia.app.data.RichText.changedParagraphs(snapshot, previous)
            .filter { snapshot.substring(it.first, it.last + 1).trim()
                .split(Regex("\\s+")).size >= 5 }
        if (changed.isEmpty()) {
            elevatedBoxText[boxId] = snapshot // too small to rewrite — just remember
            return
        }
        val rewrites = mutableListOf<Pair<IntRange, String>>()
        val budget = 6 // at most this many paragraphs per pass
        // With 9 changed paragraphs, 6 are rewritten now and the other 3 go to later, which leaves
        // the box pending.
        val batch = changed.take(budget)
        val later = changed.drop(budget).map {
            snapshot.substring(it.first, it.last + 1).trim() }.toSet()
        var wrote = false
        for (range in batch) {
            val original = snapshot.substring(range.first, range.last + 1)
            val text = aiProvider.elevate(original, elevationPrompt(s, original, style))
                .getOrNull() ?: continue
            val trimmed = text.trim()
            wrote = true
            // Every link title in the original must reappear in the rewrite, ignoring case. An
            // original with no links always passes.
            val titlesKept = com.tordetia.app.util.WikiLinkParser.titles(original).all { t ->
                com.tordetia.app.util.WikiLinkParser.titles(trimmed).any {
                    it.equals(t, ignoreCase = true)
                } }
            // A rewrite is kept only if it is non-blank, differs from the trimmed original, and
            // keeps its links.
            if (trimmed.isNotBlank() && trimmed != original.trim() && titlesKept) {
                rewrites += range to trimmed
            }
            // Once the box no longer matches the snapshot, stop calling the provider, because the
            // splice below would discard every rewrite anyway.
            if (boxes.firstOrNull { it.id == boxId }?.spans?.toPlainText() != snapshot) break
        }
        // Any successful response sets wrote, even a rejected one. If every call failed, nothing
        // is marked seen, so a later pass retries the same text.
        if (!wrote) return
        if (writingMode?.ai != true) return // AI switched off mid-flight
        if (later.isNotEmpty()) pendingBoxIds += boxId
        // Splice the rewrites in only if the box is still what we read —
        // descending order so earlier offsets survive.
        val current = boxes.firstOrNull { it.id == boxId }?.spans?.toPlainText()
        if (current == snapshot && rewrites.isNotEmpty()) {
            var elevated = snapshot
            for ((range, text) in rewrites.sortedByDescending { it.first.first }) {
                elevated = elevated.substring(0, range.first) + text +
                    elevated.substring(range.last + 1)
            }
            if (aiApplyMode == AiApplyMode.CONFIRM) {
                // No undo entry while the suggestion waits — it carries the
                // original text instead.
                pendingBoxSuggestions[boxId] = BoxSuggestion(snapshot, elevated)
                // Mark everything seen, including the deferred paragraphs.
                elevatedBoxText[boxId] = enhanceBoxQuietlySeen(later, snapshot)
            } else {
                replaceBoxTextQuietly(boxId, elevated)
                elevatedBoxText[boxId] = enhanceBoxQuietlySeen(later, elevated)
            }
        } else {
            // Changed text or nothing to apply — mark seen.
            elevatedBoxText[boxId] = enhanceBoxQuietlySeen(later, snapshot)
        }
    }

    /** Replace one box's text with an undo entry, keep the caret mapped and save. */
    private fun replaceBoxTextQuietly(boxId: String, elevated: String) {
        // If the box has been removed, this does nothing and records no undo entry.
        val i = boxes.indexOfFirst { it.id == boxId }
        if (i < 0) return
        // The undo entry is pushed before the spans change, so undo restores the text from before
        // the rewrite.
        pushUndo(coalesce = false)
        val box = boxes[i]
        val oldText = box.spans.toPlainText()
        boxes[i] = box.copy(spans = com.tordetia.app.data.RichText.replaceText(box.spans, elevated))
        if (focusedBoxId == boxId) {
            // The caret end is mapped from the old text to the new text, and the selection
            // collapses to that single offset.
            val offset = com.tordetia.app.data.RichText.mapOffset(
                oldText, elevated, focusedBoxSelection.selection.end)
            focusedBoxSelection = TextFieldValue(
                boxes[i].spans.toAnnotatedString(),
                TextRange(offset))
        }
        userHasEdited = true
        saveNow()
    }

    /** Replace one box's spans with an undo entry, keep the caret mapped and save. */
    private fun replaceBoxSpansQuietly(boxId: String, spans: List<com.tordetia.app.data.TextSpan>) {
        val i = boxes.indexOfFirst { it.id == boxId }
        if (i < 0) return
        pushUndo(coalesce = false)
        val oldText = boxes[i].spans.toPlainText()
        boxes[i] = boxes[i].copy(spans = spans)
        if (focusedBoxId == boxId) {
            val mapOffset = com.tordetia.app.data.RichText.mapOffset(
                oldText, spans.toPlainText(), focusedBoxSelection.selection.end)
            focusedBoxSelection = TextFieldValue(
                boxes[i].spans.toAnnotatedString(),
                TextRange(mapOffset))
        }
        userHasEdited = true
        saveNow()
    }

}
