package com.tordetia.app.ui.materials

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.tordetia.app.TordetiaApp
import com.tordetia.app.data.db.MaterialPart
import com.tordetia.app.data.db.MaterialQuestion
import com.tordetia.app.data.db.MemoryChunk
import com.tordetia.app.data.db.MemoryDocument
import com.tordetia.app.data.memory.MaterialKind
import com.tordetia.app.data.memory.MaterialStudy
import com.tordetia.app.data.memory.MaterialsRepository
import com.tordetia.app.platform.Downloads
import com.tordetia.app.ui.review.CardGeneration
import com.tordetia.app.ui.theme.NotebookColors
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * State for one material's page - which parts are in scope, the question board,
 * and the one generation run in flight.
 */
class MaterialViewModel(
    private val app: TordetiaApp,
    val documentId: String,
) : ViewModel() {

    private val repo = app.materials

    /**
     * Eager sharing keeps `.value` current even before any screen collects. Until the first row
     * arrives it is null, and every action that needs the document returns early.
     */
    val document: StateFlow<MemoryDocument?> = repo.observeDocument(documentId)
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val parts: StateFlow<List<MaterialPart>> = repo.observeParts(documentId)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val questions: StateFlow<List<MaterialQuestion>> = repo.observeQuestions(documentId)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // --- parts ---

    var tab by mutableStateOf(MaterialTab.READ)

    /** The parts in scope, by order index. */
    var selected by mutableStateOf<Set<Int>>(emptySet())
        private set

    /** What the part list is filtered to. */
    var partFilter by mutableStateOf("")

    /** The part being read in full. */
    var reading by mutableStateOf<Int?>(null)
        private set

    /** The passages of the part being read. */
    var readingChunks by mutableStateOf<List<MemoryChunk>>(emptyList())
        private set

    /** Key points made this session, by part. */
    val keyPoints = mutableStateMapOf<Int, String>()
    val keyPointErrors = mutableStateMapOf<Int, String>()

    /** Which part's key points are being written, so a second tap can't start another. */
    var keyPointsBusy by mutableStateOf<Int?>(null)
        private set

    /** The ask-a-question conversation, oldest first. */
    val exchanges = mutableStateListOf<Exchange>()

    // --- generation ---

    var questionCount by mutableStateOf(10)
    var cardCount by mutableStateOf(12)

    /** An optional nudge folded into the prompt. */
    var focus by mutableStateOf("")

    /** Which kind of work is running, so its result lands where it was asked for. */
    var run by mutableStateOf(MaterialRun.QUESTIONS)
        private set

    var generation by mutableStateOf<CardGeneration>(CardGeneration.Idle)
        private set

    /**
     * Both generation runs share this callback, so the repository's progress reports replace
     * whatever `generation` held.
     */
    private val progress = MaterialsRepository.Progress { done, total, status ->
        generation = CardGeneration.Running(done, total, status)
    }

    private var job: Job? = null

    // --- self-marking ---

    /** Revealed answers, by question id. */
    val revealed = mutableStateMapOf<String, Boolean>()

    /** What the student typed, by question id. */
    val attempts = mutableStateMapOf<String, String>()

    /** Marks already given this session, by question id. */
    val markings = mutableStateMapOf<String, MaterialStudy.Marking>()
    val markErrors = mutableStateMapOf<String, String>()

    /** Which question is being marked, so one tap can't start two checks. */
    var markingId by mutableStateOf<String?>(null)
        private set

    /** How far the current marking has got, as (done, total), or null when none is running. */
    var markProgress by mutableStateOf<Pair<Int, Int>?>(null)
        private set

    // --- parts ---

    fun toggle(part: MaterialPart) {
        val whole = MaterialStudy.groupOf(part, parts.value)
        // Membership is tested on the tapped part alone, but its whole group is added or removed
        // together.
        selected = if (part.orderIndex in selected) selected - whole else selected + whole
    }

    fun clearSelection() { selected = emptySet() }

    fun selectAll() {
        selected = parts.value.map { it.orderIndex }.toSet()
    }

    fun scopeLabel(loaded: MemoryDocument? = document.value, partList: List<MaterialPart> = parts.value): String {
        // Empty until the document has loaded.
        val doc = loaded ?: return ""
        // A stored kind that isn't recognised is labelled as OTHER.
        return MaterialStudy.scopeLabel(
            partList, selected, (MaterialKind.fromStorage(doc.kind) ?: MaterialKind.OTHER).label,
        )
    }

    fun setKind(kind: MaterialKind) {
        viewModelScope.launch { repo.setKind(documentId, kind) }
    }

    fun rename(name: String) {
        viewModelScope.launch { repo.rename(documentId, name) }
    }

    fun remove(onDone: () -> Unit) {
        viewModelScope.launch {
            app.memory.removeDocument(documentId)
            // Called only once the removal has finished.
            onDone()
        }
    }

    /**
     * Push the source at another app. Reports whether anything could take it, so the
     * screen can say so.
     */
    fun openFile(onResult: (Boolean) -> Unit) {
        val uri = document.value?.sourceUri
        if (uri != null) {
            viewModelScope.launch { openFile(uri, onResult) }
        } else {
            // With no source there is nothing to open, so this reports false straight away.
            onResult(false)
        }
    }

    /** Load one part in full, for reading in the app. */
    fun read(partIndex: Int) {
        reading = partIndex
        tab = MaterialTab.READ
        viewModelScope.launch {
            val chunks = repo.partText(documentId, partIndex)
            if (reading == partIndex) readingChunks = chunks
        }
    }

    /** Write the key points of one part, one part at a time. */
    fun loadKeyPoints(part: MaterialPart) {
        val doc = document.value ?: return
        // One part at a time. A tap on another part while this one runs is ignored.
        if (keyPointsBusy != null) return
        keyPointsBusy = part.orderIndex
        keyPointErrors.remove(part.orderIndex)
        viewModelScope.launch {
            app.entitlements.aiAction { keyPointsResult(doc, part) }
                ?.onSuccess { keyPoints[part.orderIndex] = it }
                ?.onFailure {
                    keyPointErrors[part.orderIndex] =
                        it.message ?: "The assistant couldn't do that just now."
                }
            // Cleared on success, failure, or a refused action alike.
            keyPointsBusy = null
        }
    }

    // --- ask a question ---

    val asking: Boolean get() = exchanges.any { it.pending }

    fun ask(question: String) {
        val q = question.trim()
        val doc = document.value ?: return
        if (q.isEmpty() || asking) return
        // Against the selected parts, not the whole file.
        exchanges.add(Exchange(question = q))
        // The reply is written back by this index, so it relies on earlier entries staying in
        // place while the answer is pending.
        val at = exchanges.lastIndex
        val scope = selected.toSet()  // snapshot of the selection
        viewModelScope.launch {
            val result = app.entitlements.aiAction { askResult(doc, scope, q) }
            if (result == null) {
                // No AI actions left this week.
                exchanges[at] = Exchange(
                    question = q,
                    error = "This week's AI actions are used up, so I can't answer that yet. " +
                        "See Settings → Plan.",
                    pending = false,
                )
                return@launch
            }
            exchanges[at] = result.fold(
                onSuccess = { Exchange(q, it.answer, it.sources, covered = it.covered, pending = false) },
                onFailure = { Exchange(q, error = it.message
                    ?: "The assistant couldn't answer just now.", pending = false) },
            )
        }
    }

    // --- generation ---

    fun generateQuestions() {
        val doc = document.value ?: return
        if (generation is CardGeneration.Running) return
        run = MaterialRun.QUESTIONS
        // Taken before launching, so changing the count mid-run doesn't alter the `requested`
        // figure reported in Done.
        val want = questionCount
        generation = CardGeneration.Running(0, 0, "Reading ${scopeLabel()}…")
        job = viewModelScope.launch {
            val result = app.entitlements.aiAction { generateQuestionsResult(doc, want) }
            // A null result means the action was refused, so the run ends quietly with no error
            // shown.
            if (result == null) { generation = CardGeneration.Idle; return@launch }
            // A cancelled run already set `generation` to Idle. This check stops a late Done or
            // Failed from overwriting that.
            ensureActive()
            // Questions aren't flashcards - no deck to open, they stay on this tab.
            generation = result.fold(
                onSuccess = { CardGeneration.Done("", it, requested = want) },
                onFailure = { CardGeneration.Failed(it.message ?: "Couldn't write questions. Try again.") },
            )
        }
    }

    fun makeFlashcards() {
        val doc = document.value ?: return
        if (generation is CardGeneration.Running) return
        run = MaterialRun.CARDS
        generation = CardGeneration.Running(0, 0, "Reading ${scopeLabel()}…")
        job = viewModelScope.launch {
            // Flashcards have their own cap on top of the action cap.
            val left = app.entitlements.flashcardsLeft()
            // Zero means the cap is spent. Null means there is no cap, and `cardCount` is used as
            // is.
            if (left == 0) { generation = CardGeneration.Idle; return@launch }
            // For example, with `cardCount` 12 and 5 left, 5 cards are asked for.
            val want = left?.let { minOf(cardCount, it) } ?: cardCount
            val existing = app.flashcards.observeDecks().first().size
            val result = app.entitlements.aiAction { makeFlashcardsResult(doc, want, existing) }
            if (result == null) { generation = CardGeneration.Idle; return@launch }
            result.onSuccess { app.entitlements.recordFlashcards(it.cards) }
            // The cards are recorded above, before this check, so a run cancelled after the deck
            // was written still counts against the cap.
            ensureActive()
            generation = result.fold(
                onSuccess = { CardGeneration.Done(it.deckId, it.cards, requested = want) },
                onFailure = { CardGeneration.Failed(it.message ?: "Couldn't make cards. Try again.") },
            )
        }
    }

    fun cancelGeneration() {
        // The job is cancelled before `generation` goes back to Idle, so a new run can start at
        // once.
        job?.cancel()
        job = null
        generation = CardGeneration.Idle
    }

    /**
     * Acknowledge the result. Cards open their deck; anything else goes to the
     * questions tab.
     */
    fun finishGeneration(openDeck: (String) -> Unit) {
        // Anything but Done, including Failed, is just cleared.
        val done = generation as? CardGeneration.Done
        generation = CardGeneration.Idle
        if (done == null) return
        // Question runs finish with an empty deck id, so they always land on the questions tab.
        if (run == MaterialRun.CARDS && done.deckId.isNotEmpty()) {
            openDeck(done.deckId)
        } else {
            tab = MaterialTab.QUESTIONS
        }
    }

    /** Mark what the student wrote against the board's answer. */
    fun mark(question: MaterialQuestion) {
        if (markingId != null) return
        markingId = question.id
        markErrors.remove(question.id)
        // The old mark is dropped first so it can't show beside the new attempt.
        markings.remove(question.id)
        viewModelScope.launch {
            app.entitlements.aiAction { markResult(question) }
                ?.onSuccess { markings[question.id] = it }
                ?.onFailure {
                    markErrors[question.id] =
                        it.message ?: "Couldn't mark that just now."
                }
            markingId = null
            // The progress pair is reset however the marking ended.
            markProgress = null
        }
    }

    // --- the board ---

    fun deleteQuestion(id: String) {
        viewModelScope.launch { repo.deleteQuestion(id) }
    }

    /** Clear the board and start again. */
    fun clearQuestions() {
        viewModelScope.launch { repo.clearQuestions(documentId) }
    }

    /** Set while a deck is being made from the questions. */
    private var makingDeck = false

    fun questionsToDeck(onDeck: (String) -> Unit) {
        val doc = document.value ?: return
        val qs = questions.value
        if (qs.isEmpty() || makingDeck) return
        // A second tap while the first is still writing would make a second deck.
        makingDeck = true
        viewModelScope.launch {
            try {
                val left = app.entitlements.flashcardsLeft()
                if (left == 0) return@launch
                // The deck is trimmed to the remaining cap. With 10 questions and 3 left, only the
                // first 3 become cards.
                val slice = if (left != null) qs.take(left) else qs
                val deckCount = app.flashcards.observeDecks().first().size
                // The deck count picks the colour, cycling through the palette. With 7 decks and 6
                // colours it uses index 1.
                val id = repo.questionsToDeck(doc, slice, deckCount % NotebookColors.size)
                onDeck(id)
                // Charged against the flashcard cap.
                if (left != null) app.entitlements.recordFlashcards(slice.size)
            } finally {
                // Clears the guard even on an early return or failure, so the button can't stay
                // locked.
                makingDeck = false
            }
        }
    }

    /**
     * The key points for the given part come back as one String.
     */
    private suspend fun keyPointsResult(
        doc: MemoryDocument,
        part: MaterialPart,
    ): Result<String> = repo.keyPoints(doc, part)

    /**
     * The scope and question go to the repository as given, untrimmed.
     */
    private suspend fun askResult(
        doc: MemoryDocument,
        scope: Set<Int>,
        q: String,
    ): Result<MaterialsRepository.AskResult> = repo.ask(doc, scope, q)

    /**
     * Reads selected and progress from the view model at the moment of the call.
     */
    private suspend fun generateQuestionsResult(
        doc: MemoryDocument,
        want: Int,
    ): Result<Int> = repo.generateQuestions(doc, selected, want, progress)

    /**
     * Focus is trimmed, and the deck count wraps over NotebookColors: with 4 colours, decks = 5 gets
     * colour 1.
     */
    private suspend fun makeFlashcardsResult(
        doc: MemoryDocument,
        want: Int,
        decks: Int,
    ): Result<MaterialsRepository.DeckResult> =
        repo.makeFlashcards(
            doc, selected, want, focus.trim(), decks % NotebookColors.size, progress,
        )

    private suspend fun markResult(question: MaterialQuestion): Result<MaterialStudy.Marking> {
        // A question that was never attempted is marked against an empty answer.
        return repo.mark(question, attempts[question.id].orEmpty()) { have, of -> markProgress = have to of }
    }

    companion object {
        fun factory(app: TordetiaApp, documentId: String): ViewModelProvider.Factory = viewModelFactory {
            initializer { MaterialViewModel(app, documentId) }
        }
    }
}

/** Opens the file at [path] off the main thread and reports whether that worked. */
private suspend fun openFile(path: String, onResult: (Boolean) -> Unit) {
    val ok = withContext(Dispatchers.IO) {
        val f = File(path)
        // Short-circuits, so missing paths and directories never reach Downloads.open.
        f.isFile && Downloads.open(f)
    }
    // Runs back on the caller's context.
    onResult(ok)
}
