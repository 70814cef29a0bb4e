package com.tordetia.app.ui.editor

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tordetia.app.TordetiaApp
import com.tordetia.app.data.AiApplyMode
import com.tordetia.app.data.CanvasBox
import com.tordetia.app.data.EnhanceStyle
import com.tordetia.app.data.repo.NoteRepository
import com.tordetia.app.data.settings.SettingsRepository
import com.tordetia.app.data.toPlainText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class EditorViewModel(
    app: TordetiaApp,
    private val pageId: String
) : ViewModel() {

    private val repo: NoteRepository = app.noteRepository
    private val settingsRepository: SettingsRepository = app.settingsRepository

    /** App-wide scope so the persisted choices are written even after this view model is cleared. */
    private val appScope: CoroutineScope = app.applicationScope

    private val boxes: SnapshotStateList<CanvasBox> = mutableStateListOf()
    /**
     * The set ignores repeated box ids and keeps their queued order.
     */
    private val pendingBoxIds = LinkedHashSet<String>()
    private val elevatedBoxText: MutableMap<String, String> = mutableMapOf()
    private val pendingBoxSuggestions: SnapshotStateMap<String, BoxSuggestion> = mutableStateMapOf()

    /**
     * At 0 the time gap is the full clock value, so the first tap can never count as a double.
     */
    private var lastCanvasTapAt = 0L
    private var lastCanvasTap = Offset.Zero

    companion object {
        /** Factory so the editor can be constructed with the [TordetiaApp] dependencies. */
        fun factory(app: TordetiaApp, pageId: String): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    EditorViewModel(app, pageId) as T
            }
    }

    // ---- AI note actions ---------------------------------------------------------------------

    /**
     * Switch the per-page AI apply mode. Idempotent (re-selecting the current mode does nothing).
     * The choice persists to the page row AND becomes the last-used default for new notes. A pending
     * batch (if any) is left untouched.
     */
    fun changeAiApplyMode(mode: AiApplyMode) {
        if (getAiApplyMode() == mode) return
        setAiApplyMode(mode)
        appScope.launch {
            // Separate runCatching blocks let the last-used default still be saved when the page
            // write fails.
            runCatching { repo.setPageAiApplyMode(pageId, mode.name) }
            runCatching { settingsRepository.saveLastAiApplyMode(mode.name) }
        }
    }

    /** Accept all staged box suggestions: write each elevated plain text onto its box (→ spans). */
    fun applyAiSuggestions() {
        // Copy before clearing so the loop reads a stable set while the staged map (and its UI)
        // empties at once, even for entries that get skipped.
        val staged = pendingBoxSuggestions.toMap()
        pendingBoxSuggestions.clear()
        for ((boxId, s) in staged) {
            val cur = boxes.firstOrNull { it.id == boxId }?.spans?.toPlainText()
            // Skip if the box was deleted or its text drifted since capture.
            if (cur != s.snapshot) continue
            // Restore the suggestion's full formatting. Rich boxes stage spans;
            // the plain-text path falls back to the span-less replace.
            if (s.spans != null) replaceBoxSpansQuietly(boxId, s.spans) else replaceBoxTextQuietly(boxId, s.text)
            // Records the applied text so the box shows the accepted suggestion.
            elevatedBoxText[boxId] = s.text
        }
    }

    /** Reject all staged box suggestions: clear them and show each box's reverted (snapshot) text. */
    fun dismissAiSuggestions() {
        // Read the staged entries before clearing, since each box's snapshot text comes from them.
        for ((boxId, s) in pendingBoxSuggestions) elevatedBoxText[boxId] = s.snapshot
        pendingBoxSuggestions.clear()
    }

    /**
     * Switch the page's enhance style. Idempotent (re-selecting the current style does nothing).
     * Clears [elevatedBoxText], queues every non-embed box that has text for the new style and bumps
     * the enhance revision. Persists the choice (page row + last-used default).
     */
    fun changeEnhanceStyle(style: EnhanceStyle) {
        if (getEnhanceStyle() == style) return
        setEnhanceStyle(style)
        elevatedBoxText.clear()
        // Queue every text box for the new style and bump the revision.
        boxes.filter { it.embed == null && it.spans.toPlainText().isNotBlank() }
            .forEach { pendingBoxIds.add(it.id) }
        // Bump only after queueing so the new revision covers every queued box.
        setEnhanceRevision(getEnhanceRevision() + 1)
        appScope.launch {
            runCatching { repo.setPageEnhanceMode(pageId, style.serialize()) }
            runCatching { settingsRepository.saveLastEnhanceMode(style.serialize()) }
        }
    }

    // ---- Tap handlers -------------------------------------------------------------------------

    /**
     * Empty-canvas tap. A fast double tap (within 300 ms and 24 px) creates a text box and starts
     * handwriting in it; a single tap is only recorded.
     */
    fun tapEmptyCanvas(x: Float, y: Float, defaultW: Float, defaultH: Float) {
        val now = System.currentTimeMillis()
        val p = Offset(x, y)
        // Both limits must hold: under 300 ms apart and no more than 24 px away. A tap 10 px off
        // after 200 ms counts; one 30 px off does not.
        val isDouble = now - lastCanvasTapAt < 300L && (p - lastCanvasTap).getDistance() <= 24f
        if (isDouble) {
            // Reset to 0 so a third quick tap starts a new pair instead of making another box.
            lastCanvasTapAt = 0L
            val id = addBox(x, y, defaultW, defaultH)
            beginHandwriting(id)
        } else {
            // Record the tap so a fast pair can later create a box.
            lastCanvasTapAt = now
            lastCanvasTap = p
        }
    }

}
