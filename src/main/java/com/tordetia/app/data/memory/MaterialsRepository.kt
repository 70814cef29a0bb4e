/*
 * Study tools over one imported document. Each feature first collects the stored passages of the
 * chosen parts, or of every part when none are chosen. It then builds a system prompt, sends the
 * text through the AI provider and parses the reply into an answer, a summary, saved questions or
 * a new flashcard deck. Question writing and flashcard making split the text into batches with
 * FlashcardPlanner, call the model once per batch while reporting progress, and then curate the
 * pooled results down to the requested count. Most model calls go through complete, which retries
 * once; marking calls the model directly, one mark-scheme point at a time.
 */
package com.tordetia.app.data.memory

import com.tordetia.app.ai.AiProvider
import com.tordetia.app.data.db.AppDatabase
import com.tordetia.app.data.db.MaterialPart
import com.tordetia.app.data.db.MaterialQuestion
import com.tordetia.app.data.db.MemoryChunk
import com.tordetia.app.data.db.MemoryDocument
import com.tordetia.app.data.repo.FlashcardPlanner
import com.tordetia.app.data.repo.FlashcardRepository
import com.tordetia.app.data.repo.NoteSource
import com.tordetia.app.data.settings.SettingsRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import java.util.concurrent.CancellationException

/**
 * Study tools over an imported document: ask, summarise, write and mark questions,
 * and make decks in the flashcard library.
 */
class MaterialsRepository(
    private val db: AppDatabase,
    private val memory: MemoryRepository,
    private val ai: AiProvider,
    private val flashcards: FlashcardRepository,
    private val settings: SettingsRepository,
) {
    /**
     * A getter rather than a stored field, so db.materialDao() is called again on every use.
     */
    private val dao get() = db.materialDao()

    /**
     * The document list comes from the memory repository, while single documents, parts and
     * questions come from the material DAO.
     */
    fun observeDocuments(): Flow<List<MemoryDocument>> = memory.observeDocuments()
    fun observeDocument(id: String): Flow<MemoryDocument?> = dao.observeDocument(id)
    fun observeParts(id: String): Flow<List<MaterialPart>> = dao.observeParts(id)
    fun observeQuestions(id: String): Flow<List<MaterialQuestion>> = dao.observeQuestions(id)

    /**
     * The kind is stored as the enum constant's name; kindOf reads it back with fromStorage.
     */
    suspend fun setKind(id: String, kind: MaterialKind) {
        dao.setKind(id, kind.name)
    }
    suspend fun rename(id: String, name: String) {
        // Blank names are ignored without an error, and others are saved trimmed, so "  Notes " is
        // stored as "Notes".
        if (name.isNotBlank()) dao.rename(id, name.trim())
    }
    suspend fun deleteQuestion(id: String) {
        dao.deleteQuestion(id)
    }
    suspend fun clearQuestions(documentId: String) {
        dao.deleteQuestions(documentId)
    }

    /**
     * If reading the settings fails, an empty board line is used, so building a prompt does not
     * fail because of it.
     */
    private suspend fun boardLine(): String =
        runCatching { settings.settings.first().boardPromptLine }.getOrDefault("")

    /**
     * Falls back to OTHER wherever fromStorage gives null for the stored kind.
     */
    private fun kindOf(doc: MemoryDocument): MaterialKind =
        MaterialKind.fromStorage(doc.kind) ?: MaterialKind.OTHER

    /** Every passage covering the chosen parts — all of the document if none are chosen. */
    suspend fun chunksFor(documentId: String, partIndexes: Collection<Int>): List<MemoryChunk> =
        if (partIndexes.isEmpty()) dao.chunks(documentId)
        else dao.chunksInParts(documentId, partIndexes.toList())

    /**
     * Returns the chunks of a single part, not joined text; keyPoints does the joining.
     */
    suspend fun partText(documentId: String, partIndex: Int): List<MemoryChunk> =
        dao.chunksInParts(documentId, listOf(partIndex))

    // ─── Ask ────────────────────────────────────────────────────────────────────

    data class AskResult(val answer: String, val sources: List<Source>, val covered: Boolean)
    /** A part the answer leaned on, in the order it was first cited. */
    data class Source(val partIndex: Int, val title: String, val page: Int)

    /** Answers from the chosen parts only, citing the exact ones it used. */
    suspend fun ask(
        doc: MemoryDocument,
        partIndexes: Collection<Int>,
        question: String,
    ): Result<AskResult> {
        // An empty scope means the chosen parts have no stored passages, so the model is never
        // called.
        val scope = chunksFor(doc.id, partIndexes)
        if (scope.isEmpty()) return Result.failure(
            IllegalStateException("There's no text in the parts you picked."),
        )
        // Excerpt positions in this list are the citation numbers the model sees, and parseAnswer
        // gets their count.
        val excerpts = MaterialStudy.retrieve(scope, question)
        val system = MaterialStudy.askSystem(doc.displayName, kindOf(doc), excerpts, boardLine())
        return complete(question.trim(), system, ASK_BUDGET).map { raw ->
            val answer = MaterialStudy.parseAnswer(raw, excerpts.size)
            // Footnote chips are numbered in one continuous series, so the marker has
            // to match the footnote's real position — not the number the model used.
            // If the model cites nothing but says the material covers the question,
            // fall back to the first two excerpts it was shown.
            val cited = answer.cited.ifEmpty {
                if (answer.covered) excerpts.indices.take(2) else emptyList()
            }
            // For example, suppose cited is [2, 0, 3] and excerpts 2 and 3 share a part, title and
            // page. Then sources becomes [S2, S0], and positionOf maps 2→1, 0→2 and 3→1.
            val sources = mutableListOf<Source>()
            // Maps each excerpt index the model cited to the footnote number, counting from one,
            // that renumberCitations writes in its place.
            val positionOf = LinkedHashMap<Int, Int>()
            for (j in cited) {
                val excerpt = excerpts[j]
                val source = Source(excerpt.partIndex, excerpt.title, excerpt.page)
                // Source is a data class, so indexOf finds an earlier entry with the same part,
                // title and page and reuses its position.
                val at = sources.indexOf(source).takeIf { it >= 0 }
                    ?: sources.size.also { sources.add(source) }
                positionOf[j] = at + 1
            }
            AskResult(
                answer = MaterialStudy.renumberCitations(answer.text, positionOf),
                sources = sources,
                covered = answer.covered,
            )
        }
    }

    // ─── Summarise ──────────────────────────────────────────────────────────────

    /** The key points of one part. Summaries are written fresh — they aren't stored. */
    suspend fun keyPoints(doc: MemoryDocument, part: MaterialPart): Result<String> {
        // The text is cut to KEY_POINTS_CHARS before the blank check, so only the start of a long
        // part is summarised.
        val text = partText(doc.id, part.orderIndex).joinToString("\n") { it.text }.take(MaterialStudy.KEY_POINTS_CHARS)
        if (text.isBlank()) return Result.failure(
            IllegalStateException("This part has no text of its own."),
        )
        // Goes through complete, so one failed call is retried before an error is returned.
        return complete(
            text,
            MaterialStudy.keyPointsSystem(kindOf(doc), part.title),
            KEY_POINTS_BUDGET,
        ).map { it.trim() }
    }

    // ─── Questions ──────────────────────────────────────────────────────────────

    /** Title + text of each chosen part that has any, keyed by its part index. */
    private suspend fun sources(doc: MemoryDocument, partIndexes: Collection<Int>): List<NoteSource> {
        // All parts are loaded so their titles and order are available; chunks are then grouped by
        // part index to join each part's text.
        val parts = dao.parts(doc.id)
        val chunks = chunksFor(doc.id, partIndexes).groupBy { it.partIndex }
        return parts
            .filter { partIndexes.isEmpty() || it.orderIndex in partIndexes }
            .mapNotNull { part ->
                val text = chunks[part.orderIndex].orEmpty().joinToString("\n") { it.text }
                // Parts with no chunks, or only blank text, are dropped, so the result can be
                // shorter than the selection.
                if (text.isBlank()) null
                else NoteSource(part.orderIndex.toString(), part.title, text)
            }
    }

    suspend fun scopeLabel(doc: MemoryDocument, partIndexes: Collection<Int>): String {
        // An empty selection is labelled as the whole document, using the kind's label in lower
        // case.
        if (partIndexes.isEmpty()) return "the whole ${kindOf(doc).label.lowercase()}"
        val parts = dao.parts(doc.id)
        return MaterialStudy.scopeLabel(parts, partIndexes.toSet(), kindOf(doc).label)
    }

    suspend fun generateQuestions(
        doc: MemoryDocument,
        partIndexes: Collection<Int>,
        count: Int,
        progress: Progress,
    ): Result<Int> = runCatching {
        val kind = kindOf(doc)
        val src = sources(doc, partIndexes)
        // An empty plan is reported to the user as too little text.
        val batches = FlashcardPlanner.plan(src, count)
        if (batches.isEmpty()) throw IllegalStateException(
            "The parts you picked have too little text to write questions from.",
        )
        // This relies on each source id being the part index string set in sources.
        val textByPart = src.associate { it.pageId.toInt() to it.text }
        val board = boardLine()
        // Holds one list per batch that succeeded, each question paired with the part it best
        // matches, or null.
        val drafted = mutableListOf<List<Pair<MaterialStudy.Drafted, Int?>>>()
        // A failed batch is skipped; only the most recent error is kept, and it is shown only if
        // no questions survive.
        var lastError: Throwable? = null
        batches.forEachIndexed { i, batch ->
            progress.report(i, batches.size, "Reading ${batch.label.take(70)}")
            val text = "Text:\n\n${batch.text}"
            // The output budget comes from MaterialStudy.questionBudget, based on the number of
            // questions the batch asks for.
            complete(
                text,
                MaterialStudy.questionsSystem(kind, batch.wanted, board),
                MaterialStudy.questionBudget(batch.wanted),
            ).onSuccess { raw ->
                val inBatch = batch.pageIds
                    .mapNotNull { it.toIntOrNull() }
                    .associateWith { textByPart[it] ?: "" }
                drafted.add(
                    MaterialStudy.parseQuestions(raw)
                        // Keep only questions the batch text backs up.
                        .filter { MaterialStudy.grounded(it, batch.text) }
                        .map { it to MaterialStudy.bestPart(it, inBatch) },
                )
            }.onFailure { e ->
                if (e is CancellationException) throw e
                lastError = e
            }
        }
        // Attribute each question to its part before curation reorders or trims anything.
        val partOf = drafted.flatten().associate { it.first to it.second }
        val questions = MaterialStudy.curate(drafted.map { b -> b.map { it.first } }, count)
        if (questions.isEmpty()) {
            // A model error takes priority over the generic message about ungrounded questions.
            val why = lastError?.message
                ?: "The assistant didn't write any questions the material backs up. Try again or pick other parts."
            throw IllegalStateException(why)
        }
        progress.report(batches.size, batches.size, "Saving ${questions.size} questions…")
        val titles = dao.parts(doc.id).associate { it.orderIndex to it.title }
        dao.insertQuestions(questions.map { d ->
            val idx = partOf[d] ?: textByPart.keys.firstOrNull() ?: 0
            MaterialQuestion(
                documentId = doc.id,
                partIndex = idx,
                partTitle = titles[idx].orEmpty(),
                question = d.question,
                answer = d.answer,
                marks = d.marks,
            )
        })
        // The count of saved questions becomes the Result value.
        questions.size
    }

    // ─── Mark ───────────────────────────────────────────────────────────────────

    /** Checks the answer against the mark scheme one point at a time. */
    suspend fun mark(
        question: MaterialQuestion,
        answer: String,
        progress: (Int, Int) -> Unit = { _, _ -> },
    ): Result<MaterialStudy.Marking> {
        // A blank answer is rejected before any model call.
        if (answer.isBlank()) return Result.failure(IllegalStateException("Write an answer first."))
        // The stored answer serves as the mark scheme, and it is split into the points that are
        // judged separately.
        val points = MaterialStudy.markPoints(question.answer)
        if (points.isEmpty()) return Result.failure(
            IllegalStateException("This question has no mark scheme to mark against."),
        )
        // The return inside this inline lambda leaves mark itself, so one point that cannot be
        // judged fails the whole marking.
        val results = points.mapIndexed { i, point ->
            progress(i + 1, points.size)
            val user = MaterialStudy.pointMessage(question.question, points, i, answer.trim())
            var verdict: Boolean? = null
            // Each point is judged on its own; a reply that fails or doesn't parse is
            // asked once more with a stricter yes/no prompt.
            for ((system, budget) in listOf(
                MaterialStudy.POINT_SYSTEM to MaterialStudy.POINT_BUDGET,
                MaterialStudy.POINT_SYSTEM_QUICK to MaterialStudy.POINT_QUICK_BUDGET,
            )) {
                if (verdict != null) break
                // This calls ai.elevate directly, not complete, so each point makes at most two
                // calls. A failure, or a reply parseYes cannot read, moves on to the quick prompt.
                verdict = ai.elevate(user, system, maxOutputTokens = budget)
                    .fold(onSuccess = { MaterialStudy.parseYes(it) }, onFailure = { e ->
                        if (e is CancellationException) throw e
                        null
                    })
            }
            verdict ?: return Result.failure(
                IllegalStateException("The assistant couldn't mark that just now. Try again."),
            )
            MaterialStudy.PointResult(point, verdict)
        }
        // The score is worked out from the per-point verdicts and the question's marks, which are
        // also passed through unchanged.
        return Result.success(
            MaterialStudy.Marking(
                MaterialStudy.score(results, question.marks),
                question.marks,
                results,
            ),
        )
    }

    // ─── Flashcards ────────────────────────────────────────────────────────────

    /**
     * Completes [text] with one automatic retry on failure; cancellation is passed
     * straight through.
     */
    private suspend fun complete(text: String, system: String, budget: Int): Result<String> {
        // Cancellation is returned at once, without a retry, and the second attempt's result is
        // returned as it is.
        val first = ai.elevate(text, system, maxOutputTokens = budget)
        if (first.isSuccess || first.exceptionOrNull() is CancellationException) return first
        return ai.elevate(text, system, maxOutputTokens = budget)
    }

    /** Copies the chosen questions into the flashcard library as a new deck. */
    suspend fun questionsToDeck(
        doc: MemoryDocument,
        questions: List<MaterialQuestion>,
        colorIndex: Int,
    ): String {
        // Removes the last extension, so "notes.pdf" gives "notes · questions"; a name with no dot
        // is kept whole.
        val name = "${doc.displayName.substringBeforeLast('.')} · questions"
        val description = "Practice questions from ${kindOf(doc).label.lowercase()} \"${doc.displayName}\""
        val deckId = flashcards.createDeck(name, description, colorIndex)
        // Each question becomes a card, with the question as the front and the mark-scheme answer
        // as the back.
        flashcards.addAll(questions.map { it.question to it.answer }, deckId = deckId)
        return deckId
    }

    /**
     * During batches, step counts from zero; the final save step reports step equal to total.
     */
    fun interface Progress { fun report(step: Int, total: Int, label: String) }

    data class DeckResult(val deckId: String, val cards: Int)

    suspend fun makeFlashcards(
        doc: MemoryDocument,
        partIndexes: Collection<Int>,
        count: Int,
        focus: String,
        colorIndex: Int,
        progress: Progress,
    ): Result<DeckResult> = runCatching {
        val kind = kindOf(doc)
        val src = sources(doc, partIndexes)
        val batches = FlashcardPlanner.plan(src, count)
        if (batches.isEmpty()) throw IllegalStateException(
            "The parts you picked have too little text to make cards from.",
        )
        var lastError: Throwable? = null
        /**
         * A failed batch yields null and is skipped, and only the last error is kept for the
         * message.
         */
        val batchCards = batches.mapIndexedNotNull { i, batch ->
            progress.report(i, batches.size, "Reading ${batch.label.take(70)}")
            runCatching { flashcards.generateBatch(batch, focus, "their ${kind.promptHint}") }
                .onFailure {
                    if (it is CancellationException) throw it
                    lastError = it
                }
                .getOrNull()
        }
        /**
         * Cards from every batch that succeeded are pooled and cut down to the requested count.
         */
        val cards = FlashcardPlanner.curate(batchCards, count)
        if (cards.isEmpty()) throw IllegalStateException(
            lastError?.message ?: "The assistant returned no usable cards — try again.",
        )
        progress.report(batches.size, batches.size, "Saving ${cards.size} cards…")
        val scope = scopeLabel(doc, partIndexes)
        /**
         * A blank focus names the deck from the file name without its extension plus the scope
         * label; otherwise the focus is the deck's name.
         */
        val deckName = focus.ifBlank { "${doc.displayName.substringBeforeLast('.')} · $scope" }
        val deckId = flashcards.createDeck(
            title = deckName,
            prompt = "From ${kind.label.lowercase()} \"${doc.displayName}\" · $scope",
            colorIndex = colorIndex,
        )
        flashcards.addAll(cards, deckId = deckId)
        DeckResult(deckId, cards.size)
    }

    /**
     * Private to this class; the question-writing and marking budgets come from MaterialStudy
     * instead.
     */
    private companion object {
        /**
         * These budgets are passed as maxOutputTokens on each model call.
         */
        const val ASK_BUDGET = 600
        const val KEY_POINTS_BUDGET = 500
    }
}
