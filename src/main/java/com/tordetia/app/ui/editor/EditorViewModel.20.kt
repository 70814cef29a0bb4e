package com.tordetia.app.ui.editor

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.tordetia.app.TordetiaApp
import com.tordetia.app.data.CanvasBox
import com.tordetia.app.data.CanvasConnector
import com.tordetia.app.data.TextSpan
import com.tordetia.app.data.repo.NoteRepository
import com.tordetia.app.data.toAnnotatedString
import com.tordetia.app.data.toPlainText
import com.tordetia.app.ink.InkStroke
import com.tordetia.app.ink.InkWords
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.LinkedHashSet

class EditorViewModel(
    private val repo: NoteRepository,
    val pageId: String,
    private val appScope: CoroutineScope,
) : ViewModel() {
    val boxes = mutableStateListOf<CanvasBox>()
    val connectors = mutableStateListOf<CanvasConnector>()
    val inkStrokes = mutableStateListOf<InkStroke>()
    private var baselineKey: AutosaveKey? = null
    private var userHasEdited = false
    private val pendingBoxIds = LinkedHashSet<String>()
    private var inkPreservedCount = 0
    private var inkPipelineJob: Job? = null
    // Index of the first stroke the ink monitor watches; negative when it isn't watching.
    private var monitorStartCount = -1
    private val unreadableInk = mutableStateListOf<List<InkStroke>>()

    companion object {
        fun factory(app: TordetiaApp, pageId: String): ViewModelProvider.Factory =
            viewModelFactory { EditorViewModel(app.repository, pageId, app.appScope) }
    }

    fun convertAllInkToText() {
        // Strokes since the monitor started, or on an AI page the ink past the
        // preserved strokes; with nothing pending, all ink on the canvas.
        val isAiPage = writingMode?.ai == true
        val inkWatched = monitorStartCount >= 0
        val pending = when {
            inkWatched -> inkStrokes.drop(monitorStartCount)
            isAiPage -> inkStrokes.drop(inkPreservedCount)
            else -> emptyList()
        }
        // With nothing pending, convert all ink on the canvas instead.
        val batch = pending.ifEmpty { inkStrokes.toList() }
        if (batch.isEmpty()) {
            setInkStatus("Write something first, then tap Lasso.")
            return
        }
        disarmInkMonitor()
        unreadableInk.clear()
        val bounds = InkWords.bounds(batch)
        // Reuse the active handwriting box when the ink sits near it; otherwise add one below the ink.
        val field = activeHandwritingBoxId
            ?.let { id -> boxes.firstOrNull { it.id == id } }
            ?.takeIf { it.embed == null && isNearBox(it, bounds[0], bounds[1]) }
        val created = field == null
        val boxId = field?.id ?: addBox(
            x = bounds[0].coerceAtLeast(0f),
            y = bounds[3] + 24f,
            w = 768f,
            h = 64f,
        )
        beginHandwriting(boxId)

        inkPipelineJob = viewModelScope.launch {
            setInkRunning(true)
            try {
                val recognised = processInk(batch)
                // A box added only for this ink goes away again when nothing was recognised.
                if (!recognised && created) removeBox(boxId)
            } finally {
                // The running flag clears even when the job is cancelled or throws.
                setInkRunning(false)
            }
        }
    }

    private fun insertInkText(text: String) {
        pushUndo(coalesce = true)
        val boxId = activeHandwritingBoxId ?: return
        val index = boxes.indexOfFirst { it.id == boxId }
        if (index < 0) return

        val box = boxes[index]
        val spans = box.spans.toMutableList()
        if (spans.isEmpty()) {
            spans.add(TextSpan(text = text))
        } else {
            // Append to the trailing span, separated by a space when it doesn't end in whitespace.
            val last = spans.removeAt(spans.lastIndex)
            // E.g. "Hi" plus "there" gives "Hi there", while "Hi " or an empty span gets no added
            // space.
            val needsBreak = last.text.isNotEmpty() && !last.text.last().isWhitespace()
            spans.add(last.copy(text = last.text + (if (needsBreak) " " else "") + text))
        }

        boxes[index] = box.copy(spans = spans)
        // The caret goes to the end of all span text joined, e.g. spans "Hi " and "there" put it
        // at 8.
        setFocusedBoxSelection(
            TextFieldValue(
                boxes[index].spans.toAnnotatedString(),
                TextRange(boxes[index].spans.joinToString("") { it.text }.length),
            ),
        )
        userHasEdited = true
        pendingBoxIds += boxId
        saveNow()
    }

    override fun onCleared() {
        // Compare before cancelling anything, and only once the page has loaded, so an unloaded
        // page is never written back over what is stored.
        val dirty = loaded && autosaveKey() != baselineKey
        val inkJob = inkPipelineJob
        inkJob?.cancel()
        // Runs on the app scope, which outlives this view model.
        appScope.launch { cancelPipelineAndShutDown(inkJob) }

        if (dirty) {
            // Snapshot the title, content and plain text now so the save on the app scope never
            // reads this view model after it is cleared.
            val t = title
            val b = CanvasBox.serialize(boxes.toList(), connectors.toList(), inkStrokes.toList())
            val s = boxes.joinToString("\n") { it.spans.toPlainText() }
            appScope.launch {
                // A failed save is dropped without a report, since no editor is left to show it.
                runCatching { repo.savePage(pageId, t, b, s) }
            }
        }
    }
}
