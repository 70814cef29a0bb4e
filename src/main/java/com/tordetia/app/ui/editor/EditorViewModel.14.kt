package com.tordetia.app.ui.editor

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.tordetia.app.ai.AiProvider
import com.tordetia.app.data.CanvasBox
import com.tordetia.app.data.RichText
import com.tordetia.app.data.toPlainText
import com.tordetia.app.data.memory.MemoryRepository
import com.tordetia.app.data.settings.AppSettings
import com.tordetia.app.data.settings.SettingsRepository
import com.tordetia.app.util.MemoryText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EditorViewModel(
    private val settingsRepository: SettingsRepository,
    private val memoryRepository: MemoryRepository,
    private val aiProvider: AiProvider,
) : ViewModel() {

    val settings: StateFlow<AppSettings?> = settingsRepository.settings
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val boxes: SnapshotStateList<CanvasBox> = mutableStateListOf()

    /**
     * The channel is unlimited, so trySend never fails for lack of room.
     */
    private val messages = Channel<String>(Channel.UNLIMITED)

    fun runFollowUpOnSelection(kind: FollowUpKind) {
        // Only one follow-up runs at a time. Later requests are dropped while one is busy.
        if (followUpBusy != null) return
        val boxId = focusedBoxId
        val sel = focusedBoxSelection
        val fullText = sel.annotatedString.text
        // The selection can run backwards, and it may be longer than the current text, so it is
        // ordered and clamped first.
        var start = minOf(sel.selection.start, sel.selection.end).coerceIn(0, fullText.length)
        var end = maxOf(sel.selection.start, sel.selection.end).coerceIn(0, fullText.length)
        // Embedded boxes are never edited as text.
        val box = boxId?.let { id -> boxes.firstOrNull { it.id == id && it.embed == null } }
        if (box != null && start < end) {
            if (fullText.substring(start, end).isNotBlank()) {
                // The selection must still match the box's current text.
                if (toPlainText(box.spans) != fullText) {
                    messages.trySend("Highlight the text again, then choose ${kind.label}.")
                    return
                }
                // Trim surrounding whitespace from the selected range.
                while (start < end && fullText[start].isWhitespace()) start++
                while (end > start && fullText[end - 1].isWhitespace()) end--
                launchStudyEdit(kind, listOf(StudyTarget(box.id, fullText, start, end)), true)
                return
            }
        }
        // Nothing usable highlighted: fall back to the focused box or the whole note.
        runFollowUp(kind)
    }

    fun runFollowUp(kind: FollowUpKind, wholeNote: Boolean = false) {
        if (followUpBusy != null) return
        if (kind == FollowUpKind.FLASHCARDS) {
            // Flashcards are built in their own panel.
            messages.trySend("Flashcards are made in Review → Flashcards.")
            return
        }
        // For a whole-note run the focused box is ignored, and every text box is used.
        val target = if (wholeNote) null else focusedBoxId?.let { id ->
            boxes.firstOrNull { it.id == id && it.embed == null && toPlainText(it.spans).isNotBlank() }
        }
        // With no usable focused box, every non-empty text box is edited in reading order.
        val targets = (if (target != null) listOf(target) else textBoxesInReadingOrder())
            .map { b -> toPlainText(b.spans).let { StudyTarget(b.id, it, 0, it.length) } }
        if (targets.isEmpty()) {
            messages.trySend("Nothing here yet — write something first.")
            return
        }
        launchStudyEdit(kind, targets, selection = false)
    }

    fun runFollowUpOnWholeNote(kind: FollowUpKind) = runFollowUp(kind, wholeNote = true)

    fun cancelFollowUp() {
        val job = followUpJob ?: return
        // Set before cancelling so the UI can show that the edit is stopping. The finally block
        // clears it once the job ends.
        followUpStopping = true
        job.cancel()
    }
    private var followUpJob: Job? = null
    var followUpStopping by mutableStateOf(false)
        private set

    fun dismissStudyReport() {
        studyReport = null
    }

    fun undoStudyEdit() {
        val end = studyEndText
        val unchanged = end != null &&
            boxes.joinToString("\n") { toPlainText(it.spans) } == end
        if (unchanged) {
            undo()
            studyReport = null
            studyEndText = null
        } else {
            messages.trySend("You've written since then, so use Ctrl+Z to step back through your edits.")
        }
    }

    private var studyEndText: String? = null

    private fun rememberStudyEnd() {
        // Snapshot of the note right after an edit is applied. undoStudyEdit compares against it
        // to tell whether anything was written since.
        studyEndText = boxes.joinToString("\n") { toPlainText(it.spans) }
    }

    private fun textBoxesInReadingOrder(): List<CanvasBox> =
        boxes.filter { it.embed == null && toPlainText(it.spans).isNotBlank() }
            .sortedWith(compareBy({ it.y }, { it.x }))

    private fun launchStudyEdit(kind: FollowUpKind, targets: List<StudyTarget>, selection: Boolean) {
        followUpBusy = kind
        followUpProgress = null
        studyReport = null
        followUpJob = viewModelScope.launch {
            try {
                aiAction {
                    val editReview = kind == FollowUpKind.REVIEW_FEEDBACK
                    val result = withContext(Dispatchers.Default) {
                        // The settings flow starts as null until the repository emits, so this
                        // waits for the first real value.
                        val s = settings.value ?: settingsRepository.settings.first()
                        val notes = MemoryText.buildContextBlock(
                            memoryRepository.topChunks(targets.joinToString("\n") { it.original }), 1200
                        )
                        StudyEdit.applyToBoxes(
                            targets, kind,
                            onProgress = { followUpProgress = it },
                        ) { prompt, targetText, system ->
                            val context = if (editReview) {
                                val plain = boxes.mapNotNull { b ->
                                    if (b.embed != null) null else toPlainText(b.spans)
                                        .takeIf { t -> t.isNotBlank() }
                                }
                                // If several boxes hold the same text, the neighbours of the first
                                // one are used. A missing neighbour at either end becomes an empty
                                // string.
                                val i = plain.indexOf(targetText)
                                Triple(plain.getOrNull(i - 1).orEmpty(), targetText, plain.getOrNull(i + 1).orEmpty())
                            } else Triple("", targetText, "")
                            val edited = aiProvider.elevate(
                                when (kind) {
                                    FollowUpKind.REVIEW_FEEDBACK -> StudyEdit.reviewMessage(
                                        prompt = prompt, page = targetText,
                                        before = context.first, after = context.third,
                                        claudePlanLine = s.boardPromptLine, materials = notes,
                                    )
                                    else -> StudyEdit.strengthenMessage(
                                        prompt = prompt, page = targetText,
                                        claudePlanLine = s.boardPromptLine, materials = notes,
                                    )
                                },
                                system = system, images = null,
                                maxTokens = when (kind) {
                                    FollowUpKind.REVIEW_FEEDBACK -> 3000
                                    FollowUpKind.STRENGTHEN -> 4000
                                    else -> 4000
                                },
                            )
                            // For a highlighted Strengthen, report the edited lines
                            // against the original scope.
                            if (selection && kind == FollowUpKind.STRENGTHEN) {
                                // selection is true only on the highlight path, which passes a
                                // single target.
                                studyReport = StudyEditReport(
                                    totalLines = targets.sumOf { t ->
                                        val l = t.original.lines().dropLastWhile { it.isEmpty() }
                                        if (l.isEmpty()) 1 else l.size
                                    },
                                    lines = targets.flatMap { t ->
                                        StudyEdit.compareLines(t.scopeLines, edited)
                                    },
                                )
                            }
                            edited
                        }
                    }
                    // Record the rewritten scopes in elevatedBoxText.
                    result.recordRewrites.forEach { (boxId, text, start, end) ->
                        markRewritten(boxId, text, start, end)
                    }
                    when {
                        result.applied.isEmpty() ->
                            messages.trySend("Bunny couldn't make a change this time — try again.")
                        // Reached only when the single applied result is a flashcards suggestion.
                        result.applied.size == 1 && result.applied.first().kind == FollowUpKind.FLASHCARDS -> {
                            // A flashcards suggestion opens the Flashcards panel
                            // instead of editing the page.
                            flashcardMode = result.suggestedMode ?: FlashcardMode.AUTO
                            openPanel(PanelKind.FLASHCARDS)
                            generateFlashcards(result.suggestedCount)
                        }
                        else -> rememberStudyEnd()
                    }
                }
            } finally {
                followUpBusy = null
                followUpProgress = null
                followUpJob = null
                followUpStopping = false
            }
        }
    }

    /**
     * Asks for one study edit of [original] through StudyEdit, with recalled
     * materials from memory as extra context.
     */
    private suspend fun askStudyEdit(
        kind: FollowUpKind, original: String, context: StudyEdit.Context,
    ): StudyEdit.Outcome {
        val s = settings.value ?: settingsRepository.settings.first()
        val materials = MemoryText.buildContextBlock(memoryRepository.topChunks(original), 1200)
        return StudyEdit.ask(
            kind = kind, original = original, context = context,
            claudePlanLine = s.boardPromptLine, materials = materials,
        ) { message, system, budget ->
            aiProvider.elevate(message = message, system = system, maxTokens = budget)
        }
    }

    /** Adds the paragraphs around the rewritten range to the box's elevated text. */
    private fun markRewritten(boxId: String, text: String, start: Int, end: Int) {
        // Appends rather than replaces, so repeated edits of one box keep every rewritten passage.
        // With no earlier entry there is no leading newline.
        elevatedBoxText[boxId] = listOfNotNull(
            elevatedBoxText[boxId], RichText.paragraphsAround(text, start, end),
        ).joinToString("\n")
    }

    // Per box, the text that study edits rewrote.
    private val elevatedBoxText = mutableMapOf<String, String>()
}
