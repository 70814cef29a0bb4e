package com.tordetia.app.ui.editor

import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.tordetia.app.TordetiaApp
import com.tordetia.app.data.CanvasBox
import com.tordetia.app.data.CanvasConnector
import com.tordetia.app.data.EnhanceStyle
import com.tordetia.app.data.repo.NoteRepository
import com.tordetia.app.data.settings.AppSettings
import com.tordetia.app.data.settings.SettingsRepository
import com.tordetia.app.ink.InkStroke
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class EditorViewModel(
    internal val repo: NoteRepository,
    internal val settingsRepository: SettingsRepository,
    internal val pageId: String,
) : ViewModel() {

    val settings: StateFlow<AppSettings?> =
        settingsRepository.settings.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** The page's note cards on the canvas. */
    val boxes = mutableStateListOf<CanvasBox>()

    /** Connectors between cards. */
    val connectors = mutableStateListOf<CanvasConnector>()

    /** The page's free-hand drawing layer. */
    val inkStrokes = mutableStateListOf<InkStroke>()

    /**
     * Buffered so trySend from persist never suspends. A message is dropped if the buffer is full.
     */
    private val messages = Channel<String>(Channel.BUFFERED)

    // ---- UI state ----

    /** The last title a duplicate-title message was shown for, so a rejection
     * repeated on every save doesn't repeat the message. Cleared as soon as
     * a save succeeds. */
    private var lastRejectedTitle: String? = null
    /** Last body and title actually saved, and the autosave key at that time. */
    internal var lastSyncedBody: String? = null
    internal var lastSyncedTitle: String? = null
    internal var baselineKey: AutosaveKey? = null
    /** True once the user has edited the page; automatic elevation waits for it. */
    internal var userHasEdited = false
    private var autosaveJob: Job? = null
    private var elevateJob: Job? = null

    /** Note boxes whose content changed since the last elevation pass. */
    private val pendingBoxIds = LinkedHashSet<String>()
    /** Running ink pipeline job, if any. */
    private var inkPipelineJob: Job? = null

    // ---- Persistence ----

    internal suspend fun persist() {
        if (!loaded) return
        // Joined with newlines here, unlike currentNoteText, which joins with nothing.
        val allTexts = boxes.joinToString("\n") { it.body }
        val currentKey = autosaveKey()
        val body = CanvasBox.serialize(
            boxes.toList(), connectors.toList(), inkStrokes.toList(),
        )
        val t = title
        // Synced state changes only after savePage returns. A failure in refreshPageLinks still
        // leaves the new body and title recorded as synced, but keeps lastRejectedTitle.
        val r = runCatching {
            repo.savePage(pageId, t, body, allTexts)
            lastSyncedBody = body
            lastSyncedTitle = t
            baselineKey = currentKey
            repo.refreshPageLinks(pageId, allTexts)
            lastRejectedTitle = null
        }
        // A duplicate title is reported once per rejected title.
        val ex = r.exceptionOrNull()
        // Failures other than a duplicate title show no message, and the synced fields keep their
        // previous values.
        if (ex is NoteRepository.DuplicatePageTitleException && ex.title != lastRejectedTitle) {
            lastRejectedTitle = ex.title
            messages.trySend(
                "A page named \"${ex.title}\" already exists \u2014 pick a different title",
            )
        }
    }

    // ---- Actions ----

    fun deletePage(onDeleted: () -> Unit) {
        // Stop autosave so the deleted page isn't written again.
        loaded = false
        autosaveJob?.cancel()
        // Stop any in-flight ink processing for this page.
        inkPipelineJob?.cancel()
        viewModelScope.launch {
            repo.deletePage(pageId)
            // Runs only after the delete finishes, and not at all if it throws.
            onDeleted()
        }
    }

    // ---- Helpers ----

    internal fun currentNoteText(): String = boxes.joinToString("") { it.body }

    private suspend fun elevationPrompt(s: AppSettings, snapshot: String, style: EnhanceStyle): String {
        val base = s.systemPrompt + s.boardPromptLine + style.promptBlock +
            "\nWrite any maths in plain text with Unicode symbols (for example \u00d7 \u00b7 \u00f7 \u00b2 \u00b3 \u221a \u03c0 \u03b8 \u2264 \u2265 \u2260 \u2192 \u221e), never in LaTeX or TeX markup: no \$\u2026\$, \\(\u2026\\), \\frac, \\cdot, \\theta or similar."
        return base
    }

    // ---- AI auto-IO ----

    /** Elevates the pending boxes in the background, repeating every 2.5 s
     * while new boxes keep being queued. */
    internal suspend fun autoElevateQuietly() {
        if (!userHasEdited) return
        if (writingMode?.ai != true) return
        if (pendingBoxIds.isEmpty()) return
        // Only one elevation loop runs at a time. Boxes queued meanwhile are picked up by the
        // running loop.
        if (elevateJob?.isActive == true) return
        // Settings are still null until the eagerly started flow first emits, so wait for that
        // value instead.
        val s = settings.value ?: settingsRepository.settings.first()
        // Settings and style are fixed for the whole loop; a change applies only to the next job.
        val style = enhanceStyle ?: EnhanceStyle.default
        elevateJob = viewModelScope.launch {
            var first = true
            do {
                // The first pass runs at once; each later pass waits 2.5 s.
                if (!first) delay(2500L)
                first = false
                // Snapshot then clear. Ids queued while this batch is enhanced stay in the set and
                // make the loop run once more.
                val batch = pendingBoxIds.toList()
                pendingBoxIds.clear()
                batch.forEach { enhanceBoxQuietly(it, s, style) }
            } while (pendingBoxIds.isNotEmpty())
        }
    }

    // ---- Factory ----

    companion object {
        val PEN_WIDTHS: List<Float> = listOf(1f, 2f, 3f, 5f, 8f, 12f)
        val INK_COLORS: List<String> = ColorPalette.colors.map { it.prefix }

        fun factory(app: TordetiaApp, pageId: String): ViewModelProvider.Factory =
            viewModelFactory {
                EditorViewModel(app.noteRepository, app.settingsRepository, pageId)
            }
    }
}
