/*
 * Stores and schedules revision flashcards and their decks, and asks an optional AI provider to
 * draft new cards. Every read and write goes through the database's flashcard and deck DAOs.
 * Reviews update each card's ease, repetition count and interval, then write the card back with
 * its next due time. The two generator methods build a prompt, send it with the note text, and
 * parse the reply into question/answer pairs without saving them. Callers save those pairs with
 * addAll.
 */
package com.tordetia.app.data.repo

import com.tordetia.app.ai.AiProvider
import com.tordetia.app.data.db.AppDatabase
import com.tordetia.app.data.db.Deck
import com.tordetia.app.data.db.Flashcard
import kotlinx.coroutines.flow.Flow

class FlashcardRepository(
    private val db: AppDatabase,
    private val aiProvider: AiProvider? = null,
) {
    fun observeAll(): Flow<List<Flashcard>> = db.flashcardDao().observeAll()

    /**
     * Returns at most limit cards, 20 by default, using whatever due rule the DAO applies.
     */
    suspend fun due(limit: Int = 20): List<Flashcard> =
        db.flashcardDao().due(limit = limit)

    suspend fun count(): Int = db.flashcardDao().count()

    suspend fun add(question: String, answer: String, sourcePageId: String? = null) {
        // Blank input is dropped silently rather than stored. Cards added here have no deck.
        if (question.isBlank() || answer.isBlank()) return
        db.flashcardDao().insert(
            Flashcard(question = question.trim(), answer = answer.trim(), sourcePageId = sourcePageId),
        )
    }

    suspend fun addAll(cards: List<Pair<String, String>>, sourcePageId: String? = null, deckId: String? = null) {
        // Each pair is checked on its own, so one blank pair drops only that card. The insert is
        // skipped when nothing survives the filter.
        val rows = cards.filter { it.first.isNotBlank() && it.second.isNotBlank() }
            .map { Flashcard(question = it.first.trim(), answer = it.second.trim(), sourcePageId = sourcePageId, deckId = deckId) }
        if (rows.isNotEmpty()) db.flashcardDao().insertAll(rows)
    }

    // ── decks ───────────────────────────────────────────────────────────────
    fun observeDecks(): Flow<List<Deck>> = db.deckDao().observeAll()

    suspend fun createDeck(title: String, prompt: String, colorIndex: Int): String {
        // An empty or whitespace-only title becomes "Untitled deck". New decks start with the
        // "TRIANGLE" shape. The returned id is the one the Deck constructor assigned.
        val d = Deck(
            title = title.trim().ifEmpty { "Untitled deck" },
            prompt = prompt.trim(),
            shapeName = "TRIANGLE",
            colorIndex = colorIndex,
        )
        db.deckDao().upsert(d)
        return d.id
    }

    /**
     * Looks the deck up in the caller's list rather than in the database, so an id missing from
     * that list writes nothing and returns Unit. The new title is stored untrimmed, unlike in
     * createDeck.
     */
    suspend fun renameDeck(id: String, title: String, decks: List<Deck>) =
        decks.firstOrNull { it.id == id }?.let { db.deckDao().upsert(it.copy(title = title)) } ?: Unit

    suspend fun setDeckShape(id: String, shapeName: String, decks: List<Deck>) =
        decks.firstOrNull { it.id == id }?.let { db.deckDao().upsert(it.copy(shapeName = shapeName)) } ?: Unit

    suspend fun setDeckColor(id: String, colorIndex: Int, decks: List<Deck>) =
        decks.firstOrNull { it.id == id }?.let { db.deckDao().upsert(it.copy(colorIndex = colorIndex)) } ?: Unit

    suspend fun deleteDeck(id: String) {
        // Removes every card filed under this deck as well as the deck itself.
        db.flashcardDao().deleteByDeck(id)
        db.deckDao().deleteById(id)
    }

    suspend fun review(id: String, quality: Int) {
        val card = db.flashcardDao().getById(id) ?: return
        // Out-of-range grades are clamped, so for example 7 is treated as 5.
        val q = quality.coerceIn(0, 5)
        var ease = card.ease
        var interval = card.intervalDays
        var reps = card.reps
        // A grade below 3 counts as a lapse: the repetition count restarts and the card comes back
        // the next day, while ease keeps its value.
        if (q < 3) {
            reps = 0
            interval = 1
        } else {
            // The change in ease depends on the grade: 5 adds 0.1, 4 adds 0, and 3 subtracts 0.14
            // (0.1 - 2 × 0.12). The result is kept between 1.3 and 3.0.
            ease = (ease + (0.1f - (5 - q) * (0.08f + (5 - q) * 0.02f))).coerceIn(1.3f, 3.0f)
            reps += 1
            // The first success gives 1 day and the second gives 6. After that the old interval is
            // multiplied by ease, so 6 days at ease 2.5 becomes 15.
            interval = when (reps) {
                1 -> 1
                2 -> 6
                else -> (interval * ease).toInt().coerceAtLeast(1)
            }
        }
        // Keep the interval between one day and the upper bound.
        interval = interval.coerceIn(1, MAX_INTERVAL_DAYS)
        // One day is 86,400,000 ms. An interval of 6 days therefore puts the card due 518,400,000
        // ms from now.
        val nextDue = System.currentTimeMillis() + interval.toLong() * 24L * 60L * 60L * 1000L
        // Stores the updated copy under the card's existing id.
        db.flashcardDao().insert(
            card.copy(ease = ease, intervalDays = interval, reps = reps, nextReviewAt = nextDue),
        )
    }

    suspend fun delete(id: String) = db.flashcardDao().deleteById(id)

    /**
     * Generates up to 5 revision cards from a page's content and returns the
     * parsed Q/A pairs without saving them. Returns an empty list when no AI
     * provider is set, the text is too short, or generation fails.
     */
    suspend fun generateFromPage(pageId: String, pageText: String): List<Pair<String, String>> {
        val provider = aiProvider ?: return emptyList()
        if (pageText.isBlank() || pageText.length < FlashcardPlanner.MIN_TEXT) return emptyList()
        val sys = "You are a flashcard generator. From the student's note below, " +
            "make exactly 5 concise Q/A pairs.\n" +
            "Rules: Q is a clear question (one sentence), A is a short answer " +
            "(1-2 sentences). No preamble.\n" +
            "Format each as: Q: ...\\nA: ...\nSeparate pairs with a blank line. " +
            "Stay strictly inside the note — never invent facts.\n" +
            "Write any maths in plain text with Unicode symbols (for example × · ÷ ² ³ √ π θ ≤ ≥ ≠ → ∞), " +
            "never in LaTeX or TeX markup: no \$…\$, \\(…\\), \\frac, \\cdot, \\theta or similar."
        // Only the first 3,000 characters are sent. Any extra pairs beyond five are discarded even
        // if the reply contains more.
        val text = pageText.take(3_000)
        val reply = provider.elevate(text, sys).getOrNull() ?: return emptyList()
        return FlashcardPlanner.parsePairs(reply).take(5)
    }

    /**
     * Generates cards for [batch] from its text, optionally focused on [focus],
     * and returns the parsed Q/A pairs without saving them. Throws when no AI
     * provider is set or generation fails.
     */
    suspend fun generateBatch(
        batch: CardBatch,
        focus: String = "",
        source: String = "their own notes",
    ): List<Pair<String, String>> {
        val provider = aiProvider
            ?: throw IllegalStateException("AI is not available on this device")
        val sys = buildString {
            append("You are writing revision flashcards for a student from ")
            append(source).append(" below. Make exactly ").append(batch.wanted).append(" cards.\n")
            append("Quality rules:\n")
            append("- Each card tests one specific fact, definition, formula, cause, effect or comparison ")
            append("that the notes actually state. Never invent or import facts.\n")
            append("- Q: one clear, self-contained question that names its topic (no \"this\", \"it\" or \"the above\"). ")
            append("Not a yes/no question.\n")
            append("- A: the precise answer in one or two sentences, including the key term, value or formula.\n")
            append("- Spread the cards across different parts of the notes; no two cards on the same fact.\n")
            append("- Skip headings, to-do lines and anything too thin to ask about.\n")
            // The focus instruction is added only when a non-blank focus is given.
            if (focus.isNotBlank()) append("Focus on: ").append(focus)
                .append(". If the notes say little about it, cover the closest material instead.\n")
            append("Format each card as:\nQ: ...\nA: ...\nwith a blank line between cards. ")
            append("No preamble, no numbering.\n")
            append("Write any maths in plain text with Unicode symbols (for example × · ÷ ² ³ √ π θ ≤ ≥ ≠ → ∞), ")
            append("never in LaTeX or TeX markup: no \$…\$, \\(…\\), \\frac, \\cdot, \\theta or similar.")
        }
        // Unlike generateFromPage, a failed request rethrows its exception instead of yielding an
        // empty list.
        val reply = provider.elevate(batch.text, sys).getOrThrow()
        // Keeps up to two pairs beyond the requested count.
        return FlashcardPlanner.parsePairs(reply)
            .take(batch.wanted + 2)
    }

    /**
     * 3650 days is ten 365-day years.
     */
    private companion object {
        /** Upper bound for a review interval, in days. */
        const val MAX_INTERVAL_DAYS = 3650
    }
}
