package com.tordetia.app.ui.editor

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.tordetia.app.TordetiaApp
import com.tordetia.app.data.CanvasBox
import com.tordetia.app.data.CanvasConnector
import com.tordetia.app.data.db.Page
import com.tordetia.app.data.repo.NoteRepository
import com.tordetia.app.data.toPlainText
import com.tordetia.app.ink.InkStroke
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class EditorViewModel(
    internal val repo: NoteRepository,
    internal val pageId: String,
    /** Scope that outlives this ViewModel; page reordering runs on it. */
    internal val appScope: CoroutineScope,
) : ViewModel() {

    val page: StateFlow<Page?>

    private val boxes: SnapshotStateList<CanvasBox>
    private val connectors: SnapshotStateList<CanvasConnector>
    /** Freehand ink strokes on the page. */
    private val inkStrokes: SnapshotStateList<InkStroke>

    /** Marks the cached ink bounds as stale after the content changed. */
    internal var inkBoundsDirty = false

    /** Whole-document undo/redo snapshots. */
    private val undoStack: ArrayDeque<EditSnapshot>
    private val redoStack: ArrayDeque<EditSnapshot>

    /** Body/title last synced with the stored page. */
    internal var lastSyncedBody: String? = null
    internal var lastSyncedTitle: String? = null

    /** The content key at the last load/save point. */
    internal var baselineKey: AutosaveKey? = null

    /** The running elevation, if any. */
    private var elevateJob: Job? = null

    /** Ids of boxes the triage still has to process. */
    private val pendingBoxIds: LinkedHashSet<String>

    /** Plain text each box held at the last sync. */
    internal val elevatedBoxText: MutableMap<String, String>

    internal var inkPreservedCount = 0

    /** Per-box triage suggestions, keyed by box id. */
    private val pendingBoxSuggestions: SnapshotStateMap<String, BoxSuggestion>

    private var monitorStartCount = 0

    /** Ink that recognition could not read. */
    private val unreadableInk: SnapshotStateList<List<InkStroke>>

    fun addTag(name: String) {
        if (name.isBlank()) return
        viewModelScope.launch {
            // Tags are read when the coroutine runs, not when called; with no page loaded this
            // starts from an empty list.
            val current = page.value?.tags ?: ""
            repo.setPageTags(pageId, splitTags(current) + name)
        }
    }

    fun removeTag(name: String) {
        viewModelScope.launch {
            val current = page.value?.tags ?: ""
            repo.setPageTags(pageId, splitTags(current).filterNot { it == name })
        }
    }

    fun reorderPages(pageIds: List<String>) {
        // Runs on the app scope so the reorder can still finish after this ViewModel is cleared;
        // failures are caught and dropped.
        appScope.launch {
            runCatching { repo.reorderPages(pageIds) }
        }
    }

    fun togglePinned() {
        // Does nothing until the page is loaded; the new pin state is the inverse of the value
        // seen at call time.
        val p = page.value ?: return
        viewModelScope.launch { repo.togglePagePin(pageId, !p.isPinned) }
    }

    /**
     * Parts split on WHITESPACE are trimmed and lowercased, empty parts are dropped, then
     * duplicates are removed and the result is sorted.
     */
    private fun splitTags(raw: String): List<String> =
        raw.split(WHITESPACE).mapNotNull { it.trim().lowercase().takeIf(String::isNotEmpty) }
            .distinct().sorted()

    /** Persists pending edits right away. */
    fun saveNow(): Job = viewModelScope.launch { persist() }

    /** Snapshot of every content surface, as strings so it compares cheaply. */
    private fun autosaveKey(): AutosaveKey = AutosaveKey(
        title,
        boxes.joinToString("") { it.spans.toPlainText() },
        boxes.joinToString("") { b -> b.spans.joinToString("") { s -> s.toString() } },
        boxes.joinToString("|") { "${it.id}:${it.x},${it.y},${it.width},${it.height},${it.fontSize},${it.styleId}" },
        connectors.joinToString("|") { "${it.fromBox}>${it.toBox}" },
        inkStrokes.joinToString("|") { it.toString() },
    )

    /** Swaps live state to [p]'s stored body. Skipped when the live content
     *  differs from the baseline, or while an elevation, a follow-up or ink
     *  recognition is running. */
    internal fun adoptExternalSave(p: Page) {
        // Unsaved local edits make the live key differ from the baseline; adopting the stored body
        // then would overwrite them.
        if (autosaveKey() != baselineKey) return
        if (elevateJob?.isActive == true || followUpBusy != null || inkRunning) return
        title = p.title
        val content = CanvasBox.deserializeContent(p.body)
        boxes.clear(); boxes.addAll(content.boxes)
        connectors.clear(); connectors.addAll(content.connectors)
        inkStrokes.clear(); inkStrokes.addAll(content.strokes)
        inkBoundsDirty = true
        // Every stroke just loaded counts as preserved ink.
        inkPreservedCount = inkStrokes.size
        monitorStartCount = -1
        unreadableInk.clear()
        // Loaded text is recorded as already synced, so it is not handed to the triage as new
        // content.
        boxes.forEach { elevatedBoxText[it.id] = it.spans.toPlainText() }
        pendingBoxIds.clear()
        pendingBoxSuggestions.clear()
        // Undo/redo history describes the previous document.
        undoStack.clear(); redoStack.clear()
        canUndo = false; canRedo = false
        // Drop focus and the document box when they no longer exist.
        if (boxes.none { it.id == focusedBoxId }) {
            focusedBoxId = null
            focusedBoxSelection = TextFieldValue("")
        }
        if (boxes.none { it.id == documentBoxId }) documentBoxId = null
        lastSyncedBody = p.body
        lastSyncedTitle = p.title
        // Recomputed after the swap so the adopted content counts as unchanged until the next
        // edit.
        baselineKey = autosaveKey()
    }

    companion object {
        val PEN_WIDTHS: List<Float>
        val INK_COLORS: List<String>

        private val WHITESPACE: Regex

        fun factory(app: TordetiaApp, pageId: String): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                // The cast is unchecked because this factory builds an EditorViewModel whatever
                // modelClass is requested.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    EditorViewModel(app.repository, pageId, app.appScope) as T
            }
    }
}
