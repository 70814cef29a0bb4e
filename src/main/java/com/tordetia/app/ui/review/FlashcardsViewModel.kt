package com.tordetia.app.ui.review

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.tordetia.app.TordetiaApp
import com.tordetia.app.data.billing.Entitlements
import com.tordetia.app.data.billing.Meter
import com.tordetia.app.data.db.Deck
import com.tordetia.app.data.db.Page
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass
import com.tordetia.app.data.repo.FlashcardPlanner
import com.tordetia.app.data.repo.NoteSource
import com.tordetia.app.ui.theme.NotebookColors
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class FlashcardsViewModel(private val app: TordetiaApp) : ViewModel() {

    val cards = app.flashcards.observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val decks = app.flashcards.observeDecks()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Whether the current plan includes review. */
    val reviewIncluded = app.plans.state.map { it.plan.limits.review }
        .stateIn(viewModelScope, SharingStarted.Eagerly, app.entitlements.includesReview)

    /** Cards still allowed this week, or null when uncapped. */
    val cardsLeft = app.entitlements.leftThisWeek(Meter.FLASHCARDS)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** Asks the entitlements to prompt about review. */
    fun askAboutReview() = app.entitlements.prompt(Entitlements.Reason.REVIEW)

    // ── Decks ───────────────────────────────────────────────────────────────
    /** Which deck is open — null when none is. */
    var openDeckId by mutableStateOf<String?>(null)
        private set

    /** Position in the open deck's queue (reset whenever the deck changes). */
    var cardIndex by mutableStateOf(0)
        private set

    /** Deck id awaiting a delete confirmation, null when there is none. */
    var pendingDeleteDeckId by mutableStateOf<String?>(null)

    fun openDeck(id: String?) {
        openDeckId = id
        // A new deck always starts from its first card.
        cardIndex = 0
    }

    fun stepCard(delta: Int, queueSize: Int) {
        // With an empty queue the index is left as it is.
        if (queueSize <= 0) return
        // Clamped, not wrapped: index 4 of 5 stepped by +1 stays at 4.
        cardIndex = (cardIndex + delta).coerceIn(0, queueSize - 1)
    }

    fun cycleDeckShape(deck: Deck) {
        val next = when (deck.shapeName) {
            "TRIANGLE" -> "CIRCLE"
            "CIRCLE"   -> "SQUARE"
            else       -> "TRIANGLE"
        }
        viewModelScope.launch { app.flashcards.setDeckShape(deck.id, next, decks.value) }
    }

    fun cycleDeckColor(deck: Deck, paletteSize: Int) {
        if (paletteSize <= 0) return
        viewModelScope.launch {
            // Example: colour 7 in a palette of 8 wraps to 0.
            app.flashcards.setDeckColor(deck.id, (deck.colorIndex + 1) % paletteSize, decks.value)
        }
    }

    fun deleteDeck(id: String) = viewModelScope.launch {
        app.flashcards.deleteDeck(id)
        // Runs after the delete completes. Only the open deck is closed, and only if it was the
        // one deleted.
        if (openDeckId == id) openDeckId = null
        // The confirmation is cleared whichever deck was pending.
        pendingDeleteDeckId = null
    }

    // ── Generation ──────────────────────────────────────────────────────────
    /** Full notebook → section → page tree, for the per-page scope picker. */
    var scope by mutableStateOf<List<ScopeNotebook>>(emptyList())
        private set

    /** Pages the generation would read. */
    var selectedPageIds by mutableStateOf<Set<String>>(emptySet())
        private set

    /** Topic to concentrate on; blank means general coverage. */
    var topic by mutableStateOf("")

    /** Card budget the user asked for; the result may fall short of it. */
    var cardCount by mutableStateOf(12)

    var error by mutableStateOf<String?>(null)
        private set

    /**
     * The first load finds scope empty, so every live page starts selected.
     */
    init {
        refreshScope()
    }

    /** The running generation, so it can be cancelled. */
    private var generationJob: Job? = null

    /** Where the generation stands — drives both the progress panel and the
     *  busy state, so only one generation runs at a time. */
    var generation by mutableStateOf<CardGeneration>(CardGeneration.Idle)
        private set

    /**
     * Only Running counts as busy; Failed and Done still allow a new generation.
     */
    val busy: Boolean get() = generation is CardGeneration.Running

    fun refreshScope() {
        viewModelScope.launch {
            val tree = try {
                withContext(Dispatchers.IO) { loadScope() }
            } catch (e: Exception) {
                // A failed load keeps the previous tree and selection.
                return@launch
            }
            // A page deleted since last time must not linger in generation
            // scope; a first load defaults to everything.
            val everything = scope.isEmpty() || selectedPageIds.containsAll(scope.allPageIds())
            // The "everything" check must use the old tree, so scope is replaced only after it has
            // been computed.
            scope = tree
            val alive = tree.allPageIds().toSet()
            // Selected {a,b} with live pages {b,c} gives {b}; if every old page was selected, new
            // page c is selected too.
            selectedPageIds = if (everything) alive else selectedPageIds intersect alive
        }
    }

    /** Builds the tree of live notebooks, sections and pages. */
    private suspend fun loadScope(): List<ScopeNotebook> {
        val db = app.database
        val notebooks = db.notebookDao().getAll()
            .filter { it.deletedAt == null }
            .sortedWith(compareBy({ it.position }, { it.createdAt }))
        val sections = db.sectionDao().getAll()
            .filter { it.deletedAt == null }
            .sortedWith(compareBy({ it.position }, { it.createdAt }))
            .groupBy { it.notebookId }
        val pages = db.pageDao().getAllLive().groupBy { it.sectionId }
        // Notebooks with no live sections still appear, with an empty section list.
        return notebooks.map { nb ->
            ScopeNotebook(
                nb.id,
                nb.name,
                nb.colorIndex,
                (sections[nb.id] ?: emptyList()).map { sec ->
                    ScopeSection(
                        sec.id,
                        sec.name,
                        (pages[sec.id] ?: emptyList())
                            // Pinned pages first, then by title.
                            .sortedWith(compareBy({ !it.isPinned }, { it.title.lowercase(Locale.ROOT) }))
                            .map { p -> ScopePage(p.id, p.title, p.bodyContent.trim().length) },
                    )
                },
            )
        }
    }

    fun toggleAll() { selectedPageIds = toggleGroup(selectedPageIds, scope.allPageIds()) }

    fun toggleNotebook(id: String) {
        val nb = scope.firstOrNull { it.id == id } ?: return
        selectedPageIds = toggleGroup(selectedPageIds, nb.pageIds)
    }

    fun toggleSection(id: String) {
        val section = scope.flatMap { it.sections }.firstOrNull { it.id == id } ?: return
        selectedPageIds = toggleGroup(selectedPageIds, section.pageIds)
    }

    fun togglePage(id: String) {
        selectedPageIds = if (id in selectedPageIds) selectedPageIds - id else selectedPageIds + id
    }

    fun generate() {
        if (busy) return
        error = null

        // Snapshot of the selection: toggles made while a run is in progress don't change which
        // pages it reads.
        val picked = selectedPageIds
        if (picked.isEmpty()) {
            error = "Pick at least one page to make cards from."
            return
        }
        // Set before launching so busy is already true and a second tap is refused before the
        // coroutine starts.
        generation = CardGeneration.Running(0, 0, "Reading your notes…")
        generationJob = viewModelScope.launch {
            val gate = app.entitlements
            // Spend guard FIRST: a user out of allowances is refused
            // before a single model call is made.
            val left = gate.flashcardsLeft()
            // null means uncapped, so only an exact 0 refuses. Neither early return reaches the
            // try, so the gate is not settled for them.
            if (left == 0) { generation = CardGeneration.Idle; return@launch }
            if (!gate.beginAiAction()) { generation = CardGeneration.Idle; return@launch }
            // From here the finally-block settles with the gate whenever no
            // card ends up saved, even on cancellation.
            var made = 0 // cards saved by this run
            try {
                val pages = withContext(Dispatchers.IO) { loadGenerationPages(app) }
                    .filter { it.id in picked }
                // A capped allowance is an amount, not a boolean — cap the
                // request AND the save.
                val goal = if (left != null) minOf(cardCount, left) else cardCount
                // Example: cardCount 12 with 5 left gives a goal of 5; uncapped keeps 12.
                val batches = FlashcardPlanner.plan(
                    pages.map { NoteSource(it.id, it.title, it.bodyContent) }, goal,
                )
                // No batches means no picked page had text. made stays 0, so the gate is settled.
                if (batches.isEmpty()) {
                    generation = CardGeneration.Failed(
                        "The pages you picked have no text yet — cards are made from what you write."
                    )
                    return@launch
                }
                val focus = topic.trim()
                val results = mutableListOf<List<Pair<String, String>>>()
                var lastFailure: Throwable? = null
                batches.forEachIndexed { i, batch ->
                    generation = CardGeneration.Running(i, batches.size, "Reading ${batch.label.take(70)}")
                    runCatching { app.flashcards.generateBatch(batch, focus) }
                        .onSuccess { results += it }
                        // Remember WHY a failed batch failed: if they all fail,
                        // the user needs the real cause, not a generic "no cards".
                        .onFailure { if (it is CancellationException) throw it; lastFailure = it }
                }
                val cards = FlashcardPlanner.curate(results, goal)
                if (cards.isEmpty()) {
                    generation = CardGeneration.Failed(
                        lastFailure?.message ?: "The assistant returned no usable cards — try again."
                    )
                    return@launch
                }

                generation = CardGeneration.Running(batches.size, batches.size, "Saving ${cards.size} cards…")
                // A generated deck, not loose cards: one deck per generation round.
                val summary = scopeSummary(scope, picked)
                val deckId = app.flashcards.createDeck(
                    title = focus.ifEmpty { scopeDeckTitle(scope, picked) },
                    prompt = if (focus.isEmpty()) summary else "Focus: $focus · $summary",
                    colorIndex = decks.value.size % NotebookColors.size,
                )
                app.flashcards.addAll(cards, deckId = deckId)
                // made is set only after addAll returns, so a failed save leaves it at 0 and the
                // finally block still settles with the gate.
                made = cards.size
                // Usage is recorded only against a capped allowance.
                if (left != null) gate.recordFlashcards(made)
                // The topic is cleared only after a successful save; failures keep it for a retry.
                topic = ""
                generation = CardGeneration.Done(deckId, cards.size, goal)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the job actually ends; the finally block still runs
                // and settles with the gate.
                throw e
            } catch (e: Exception) {
                generation = CardGeneration.Failed(e.message ?: "Generation failed. Try again.")
            } finally {
                // Runs when no card was saved: on cancellation, on failure,
                // and when no usable cards came back.
                if (made == 0) withContext(NonCancellable) { finishAiAction(gate) }
            }
        }
    }

    /** Stops a running generation. */
    fun cancelGeneration() {
        // The UI returns to Idle at once; the cancelled job's finally block still settles with the
        // gate.
        generationJob?.cancel()
        generationJob = null
        generation = CardGeneration.Idle
    }

    /** Close the completion panel and open the deck that was just generated. */
    fun finishGeneration() {
        (generation as? CardGeneration.Done)?.let { openDeck(it.deckId) }
        // Idle is set even when no deck was done, so this also dismisses a failure.
        generation = CardGeneration.Idle
    }

    fun answer(id: String, quality: Int) = viewModelScope.launch { app.flashcards.review(id, quality) }

    companion object {
        fun factory(app: TordetiaApp): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T = FlashcardsViewModel(app) as T
        }
    }
}

/** The live pages a generation may read. */
private suspend fun loadGenerationPages(app: TordetiaApp): List<Page> = app.database.pageDao().getAllLive()

/** Settles a run that saved no card: the AI action it spent is handed back. */
private suspend fun finishAiAction(gate: Entitlements) = gate.refundAiAction()
