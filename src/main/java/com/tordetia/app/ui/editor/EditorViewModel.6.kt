package com.tordetia.app.ui.editor

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.tordetia.app.TordetiaApp
import com.tordetia.app.data.CanvasBox
import com.tordetia.app.data.CanvasConnector
import com.tordetia.app.data.WritingMode
import com.tordetia.app.data.repo.NoteRepository
import com.tordetia.app.data.settings.AppSettings
import com.tordetia.app.data.toAnnotatedString
import com.tordetia.app.data.toPlainText
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class EditorViewModel(
    app: TordetiaApp,
    private val pageId: String
) : ViewModel() {

    companion object {
        val PEN_WIDTHS = listOf(2f, 4f, 8f, 16f)
        val INK_COLORS =
            listOf("#1C1B1F", "#EF4444", "#F59E0B", "#22C55E", "#3B82F6", "#A855F7")

        fun factory(app: TordetiaApp, pageId: String): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                // The factory always builds an EditorViewModel, whatever modelClass is asked for.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    EditorViewModel(app, pageId) as T
            }
    }

    private val repo = app.container.noteRepository
    private val settingsRepository = app.container.settingsRepository
    val settings: StateFlow<AppSettings> =
        settingsRepository.settings.stateIn(viewModelScope, SharingStarted.Eagerly, AppSettings())

    private val boxes = mutableStateListOf<CanvasBox>()
    private val connectors = mutableStateListOf<CanvasConnector>()
    private var userHasEdited = false
    private val pendingBoxIds = LinkedHashSet<String>()
    private val elevatedBoxText = mutableMapOf<String, String>()
    private val pendingBoxSuggestions = mutableStateMapOf<String, BoxSuggestion>()

    /** Create a new page in the same section as the current one, then hand its
     *  id to [onCreated] to switch to it. If a page with this title already
     *  exists in the section, appends " 2", " 3", … until it fits. [write] only
     *  counts when a pen is available. */
    fun createSiblingPage(title: String, write: Boolean = false, onCreated: (String) -> Unit): Job =
        viewModelScope.launch {
            // Without a section from either source, no page is created and onCreated is never
            // called.
            val sectionId = section.value?.id ?: page.value?.sectionId ?: return@launch
            val base = title.trim().ifEmpty { "Untitled" }
            val writing = write && penAvailable.value
            // Pick the opening mode from the pen choice, the last used mode and
            // the auto-elevate setting.
            val modeName = WritingMode.forNewPage(
                writing,
                settingsRepository.lastWritingMode.first(),
                settingsRepository.settings.first().autoElevate,
            ).name
            // Try up to 100 distinct names, skipping any the section already uses.
            repeat(100) { i ->
                val name = if (i == 0) base else "$base ${i + 1}"
                // The names tried are "Notes", "Notes 2" and so on up to "Notes 100". If all of
                // them are taken, onCreated is never called.
                try {
                    onCreated(repo.createPage(sectionId, name, kind = modeName))
                    return@launch
                } catch (e: NoteRepository.DuplicatePageTitleException) {
                    // name taken — try the next numbered variant
                }
            }
        }

    // --- Document box: one rich-text box per page holding the note ---
    var documentBoxId: String? by mutableStateOf(null)
        private set
    /** Style for the next text typed into the document. */
    private var docTypingStyle: com.tordetia.app.data.TextSpan? by mutableStateOf(null)

    /** The document box's rich-text model, or empty when none. */
    val documentSpans: List<com.tordetia.app.data.TextSpan>
        get() = boxes.firstOrNull { it.id == documentBoxId }?.spans ?: emptyList()

    // --- Document consolidation ---
    /**
     * Merge every text box (one without an embed) on the page into the first
     * one, so the page is one continuous document. Boxes with an embed are left
     * alone. Idempotent once a page has a single text box.
     */
    fun prepareDocument() {
        // Does nothing before the page is loaded, because the merge below ends in a save and would
        // store whatever boxes were present at that moment.
        if (!loaded) return
        // Sorting by y and then x makes the top-most box, with the left-most winning ties, the one
        // that is kept.
        val texts = boxes.filter { it.embed == null }.sortedWith(
            compareBy({ it.y }, { it.x }),
        )
        if (texts.isEmpty()) { documentBoxId = null; return }
        if (texts.size == 1) {
            documentBoxId = texts[0].id
            return
        }

        val keep = texts.first()
        val mergedSpans = mutableListOf<com.tordetia.app.data.TextSpan>()
        val combinedText = StringBuilder()
        var anyPending = false
        texts.forEachIndexed { i, b ->
            if (i > 0) {
                // The separator takes the style at the end of the text merged so far.
                val pos = mergedSpans.sumOf { it.text.length }
                // With spans "ab" and "cd" merged so far, pos is 4, and the newline copies the
                // style found at offset 4.
                mergedSpans.add(com.tordetia.app.data.RichText.styleAt(mergedSpans, pos).copy(text = "\n"))
                combinedText.append('\n')
            }
            mergedSpans.addAll(b.spans)
            // Uses the box's stored elevated text when it has one and falls back to the plain text
            // of its spans otherwise.
            combinedText.append(elevatedBoxText[b.id] ?: b.spans.toPlainText())
            if (b.id in pendingBoxIds) anyPending = true
        }
        val removed = texts.drop(1).map { it.id }.toSet()
        // This index is taken before removeAll and is only valid until other boxes are removed, so
        // the assignment on the next lines must stay ahead of removeAll.
        val keepIndex = boxes.indexOfFirst { it.id == keep.id }
        val normalized = com.tordetia.app.data.RichText.normalize(mergedSpans)
        // The kept box always ends up with at least one span, even when normalize returns an empty
        // list.
        boxes[keepIndex] = keep.copy(spans = normalized.ifEmpty { listOf(com.tordetia.app.data.TextSpan("")) })
        boxes.removeAll { it.id in removed }
        // Connectors touching a merged-away box are dropped so that none point at a missing box.
        connectors.removeAll { it.fromBoxId in removed || it.toBoxId in removed }
        removed.forEach {
            pendingBoxIds.remove(it)
            elevatedBoxText.remove(it)
            pendingBoxSuggestions.remove(it)
        }
        elevatedBoxText[keep.id] = combinedText.toString()
        // If any merged box was pending, the pending state passes to the kept box.
        if (anyPending) pendingBoxIds.add(keep.id)
        // Focus on a removed box moves to the kept box, with the cursor placed at the start.
        if (focusedBoxId in removed) {
            focusedBoxId = keep.id
            focusedBoxSelection = TextFieldValue(
                annotatedString = boxes[keepIndex].spans.toAnnotatedString(),
                selection = TextRange(0),
            )
        }
        if (activeHandwritingBoxId in removed) activeHandwritingBoxId = null
        if (connectSourceBoxId in removed) connectSourceBoxId = null
        documentBoxId = keep.id
        userHasEdited = true
        saveNow()
    }

    /** Create an empty box and make it the document box. */
    private fun createDocumentBox(): String {
        val newId = addBox(x = 36f, y = 40f, w = 768f, h = 64f)
        documentBoxId = newId
        return newId
    }

    /** The document's selection clamped to its text length while the document
     *  box is focused; otherwise a cursor at the end of the text. */
    private fun documentSelection(): TextRange {
        val len = documentSpans.sumOf { it.text.length }
        val id = documentBoxId
        if (id != null && focusedBoxId == id) {
            val sel = focusedBoxSelection.selection
            // With a length of 5, a selection of 3..9 becomes 3..5.
            return TextRange(sel.start.coerceIn(0, len), sel.end.coerceIn(0, len))
        }
        return TextRange(len)
    }
}
