package com.tordetia.app.data.repo

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Pure, dependency-free planning logic for flashcard generation.
 *
 * It answers four questions:
 *  1. How do N notes become a few bounded, boundary-friendly generation
 *     calls? ([plan])
 *  2. What does the model's free-text output contribute as Q/A pairs?
 *     ([parsePairs])
 *  3. How do several batches' pairs become one deck? ([curate])
 *  4. How many cards is each batch allowed? (inside [plan])
 */
object FlashcardPlanner {

    /** Hard cap on generation calls. */
    const val MAX_BATCHES = 5

    /** One batch's source budget. */
    const val BATCH_CHARS = 2800

    /** Predefined per-request card targets. */
    val CARD_CHOICES = listOf(8, 12, 20, 30, 40)
    const val DEFAULT_CARDS = 12

    /** Too little text to make a card from at all. */
    const val MIN_TEXT = 80

    const val MIN_CARDS = 4
    const val MAX_CARDS = 40
    private const val MIN_WANTED = 2
    private const val MAX_WANTED = 10

    private const val CHARS_PER_CARD = 100
    private const val MIN_BATCH_CHARS = 800
    private const val MIN_SLICE = 300

    /**
     * Split [sources] into bounded [CardBatch]es per the global card [target]
     * (predefined choice or custom; clamped to [MIN_CARDS]..[MAX_CARDS]).
     *  - The number of batches is derived from [target] and capped at
     *    [maxBatches]. Text that does not fit is downsampled (evenly spread
     *    pages, trimmed at paragraph/sentence boundaries) rather than
     *    truncated, so every section keeps some representation.
     *  - Small total text yields a single batch.
     *  - [target] is split across batches as an even share (+1 slack);
     *    a batch whose text affords fewer cards contributes fewer.
     *  - Each batch text carries a `## page title` header per page.
     */
    fun plan(
        sources: List<NoteSource>,
        target: Int = DEFAULT_CARDS,
        maxBatches: Int = MAX_BATCHES,
    ): List<CardBatch> {
        // Length is checked after trimming, and pages under 80 chars are dropped entirely.
        val srcs = sources
            .map { it.copy(title = it.title.trim().ifEmpty { "Untitled" }, text = it.text.trim()) }
            .filter { it.text.length >= MIN_TEXT }
        if (srcs.isEmpty()) return emptyList()

        val wantedTotal = target.coerceIn(MIN_CARDS, MAX_CARDS)

        // 1) Budget the total; downsample (don't truncate) when the text is
        //    too long for one call.
        val desired = ceil(wantedTotal / 10.0).toInt().coerceIn(1, max(1, maxBatches))
        // With 12 cards, two batches give 5600 chars of capacity. With 40 cards, four batches give
        // 11200.
        val capacity = desired * BATCH_CHARS
        val totalChars = srcs.sumOf { it.text.length }
        val fitted: List<NoteSource> = if (totalChars <= capacity) srcs else {
            val maxPages = max(1, capacity / MIN_SLICE)
            val spread = if (srcs.size <= maxPages) srcs
                         else List(maxPages) { srcs[it * srcs.size / maxPages] }
            val spreadTotal = spread.sumOf { it.text.length }
            if (spreadTotal <= capacity) spread else {
                val minSlice = min(MIN_SLICE, capacity / spread.size)
                val factor = capacity.toDouble() / spreadTotal
                // Pages scaled below minSlice are raised to it, so the kept total can exceed
                // capacity.
                spread.map { n ->
                    val keep = max(minSlice, (n.text.length * factor).toInt())
                        .coerceAtMost(n.text.length)
                    n.copy(text = cutAtBoundary(n.text, keep))
                }
            }
        }

        // 2) Right-size the call count to that text, then target a chunk so a
        //    page splits across few calls instead of stranding a tiny tail.
        val kept = fitted.sumOf { it.text.length }
        // Short kept text means fewer calls than desired: 1500 chars yields one batch.
        val batches = min(desired, max(1, kept / MIN_BATCH_CHARS))
        // The +64 leaves slack for the headers and newlines pack adds, and the floor keeps blocks
        // at 800 chars or more.
        var blockChars = max(MIN_BATCH_CHARS,
            ceil(kept.toDouble() / batches).toInt() + 64)
        var packed = pack(fitted, blockChars)
        var widen = 0
        // Each retry widens the chunk by 15%. After 12 tries (about 5.35x) it stops, so the result
        // can still hold more blocks than batches.
        while (packed.size > batches && widen++ < 12) {
            blockChars = (blockChars * 1.15f).toInt()
            packed = pack(fitted, blockChars)
        }

        // 3) Each batch's share of the global target (even, +1 slack),
        //    capped by what its text can carry so we never ask a batch for
        //    cards it can't provide.
        val even = ceil(wantedTotal.toDouble() / packed.size).toInt() + 1
        return packed.map { b ->
            val fromText = b.text.length / CHARS_PER_CARD
            // Each batch asks for 2..10 cards, so the sum can differ from the target. For example,
            // 40 cards over 4 batches gives even = 11, capped to 10 each.
            val each = min(even, fromText).coerceIn(MIN_WANTED, MAX_WANTED)
            b.copy(wanted = each)
        }
    }

    /** Trim long text at the last paragraph/sentence boundary, falling back
     *  to a plain cut when no boundary lies in the last 30% of [keep]. */
    internal fun cutAtBoundary(text: String, keep: Int): String {
        if (keep >= text.length) return text
        val window = text.substring(0, keep)
        // For keep = 1000, a break must fall at index 700 or later, or the plain cut is used.
        val minBreak = keep * 7 / 10
        val nl = window.lastIndexOf('\n')
        if (nl >= minBreak) return window.substring(0, nl).trim()
        val dot = window.lastIndexOf(". ")
        // dot + 1 keeps the period itself.
        if (dot >= minBreak) return window.substring(0, dot + 1).trim()
        return window.trim()
    }

    /** Structure notes into blocks bounded to [target] chars, cutting at
     *  paragraph boundaries. A paragraph longer than the per-page budget is
     *  split into budget-sized chunks. Pages are joined in order; each
     *  block's text carries a `## page title` header so the model sees
     *  exactly which section every line belongs to. */
    private fun pack(pages: List<NoteSource>, target: Int): List<CardBatch> {
        val out = mutableListOf<CardBatch>()
        val cur = StringBuilder()
        val pageIds = LinkedHashSet<String>()
        val pageNames = LinkedHashSet<String>()

        fun flush() {
            // Skips a builder holding only the blank line appended after a page.
            if (cur.isBlank()) return
            out += CardBatch(
                label = pageNames.joinToString(" · "),
                text = cur.toString().trim(),
                wanted = 0,
                pageIds = pageIds.toList(),
            )
            cur.clear(); pageIds.clear(); pageNames.clear()
        }

        for (page in pages) {
            val header = "## ${page.title}\n"
            // The budget never drops below 200, so a header plus one piece can exceed a small
            // target.
            val budget = max(200, target - header.length - 2)
            var fresh = true
            for (para in page.text.split(Regex("\\n+")).map { it.trim() }.filter { it.isNotEmpty() }) {
                // A paragraph is atomic: it may overflow to a fresh block,
                // but is only split when it exceeds the whole budget.
                val pieces = if (para.length <= budget) listOf(para) else para.chunked(budget)
                for (piece in pieces) {
                    val need = piece.length + 1 + if (fresh) header.length else 0
                    // An empty block always accepts the piece, so an oversized piece lands in a
                    // block instead of forcing an empty flush.
                    if (cur.isNotEmpty() && cur.length + need > target) {
                        // The page header repeats in the next block, so a page spanning blocks
                        // appears in each block's pageIds.
                        flush(); fresh = true
                    }
                    if (fresh) {
                        cur.append(header)
                        pageIds.add(page.pageId); pageNames.add(page.title)
                        fresh = false
                    }
                    cur.append(piece).append('\n')
                }
            }
            cur.append('\n')
        }
        flush()
        return out
    }

    /** Pull `Q: … / A: …` pairs out of free-text model output, tolerating
     *  bullets, numbering, bold markers, and pipe-separated variants. Lines
     *  that are neither are ignored. */
    fun parsePairs(raw: String): List<Pair<String, String>> {
        val pairs = mutableListOf<Pair<String, String>>()
        var q: String? = null
        for (line in raw.lines()) {
            // For example, "1) **Q:** term" becomes "Q: term".
            val t = line.trim()
                .trimStart('-', '*', '•', ' ')
                .replace(Regex("^\\d+[.)]\\s*"), "")
                .replace("**", "")
                .trim()
            when {
                // A second Q: before any A: replaces the first, so an unanswered question is
                // dropped.
                t.startsWith("Q:", ignoreCase = true) -> q = t.substring(2).trim()
                t.startsWith("A:", ignoreCase = true) -> {
                    val a = t.substring(2).trim()
                    val question = q
                    if (!question.isNullOrBlank() && a.isNotBlank()) pairs += question to a
                    // Any A: clears the pending question, so an answer without a question is
                    // discarded.
                    q = null
                }
                // Tolerate "question | answer" when a model drops the Q:/A: labels.
                t.contains("|") && q == null -> {
                    // Reached only with no pending question. The limit of 2 keeps any further
                    // pipes inside the answer.
                    val parts = t.split("|", limit = 2).map { it.trim() }
                    if (parts.size == 2 && parts[0].isNotBlank() && parts[1].isNotBlank()) {
                        pairs += parts[0] to parts[1]
                    }
                }
            }
        }
        return pairs
    }

    /** Merge per-batch pair lists into one deck: interleave round-robin (so
     *  one huge batch can't monopolise), drop junk, and drop near-duplicates
     *  by Jaccard similarity over question key-words. Trades a little
     *  precision (a minimal-pair question may be deduped) for coverage. */
    fun curate(batches: List<List<Pair<String, String>>>, max: Int = MAX_CARDS): List<Pair<String, String>> {
        val interleaved = mutableListOf<Pair<String, String>>()
        var i = 0
        while (true) {
            var any = false
            for (b in batches) {
                // Exhausted batches are skipped. The order is every batch's first pair, then every
                // second pair, and so on.
                val p = b.getOrNull(i) ?: continue
                interleaved += p
                any = true
            }
            if (!any) break
            i++
        }

        val out = mutableListOf<Pair<String, String>>()
        val outKeys = mutableListOf<Set<String>>()
        for ((qRaw, aRaw) in interleaved) {
            val q = qRaw.trim(); val a = aRaw.trim()
            if (q.length < 8 || a.isEmpty() || a.length > 400) continue
            if (q.equals(a, ignoreCase = true)) continue
            val key = keyWords(q)
            // The first kept question wins, so earlier round-robin positions take precedence.
            if (outKeys.any { similar(it, key) }) continue
            out += q to a; outKeys += key
            if (out.size >= max) break
        }
        return out
    }

    /**
     * Instruction verbs are stop words, so "Explain X" and "Define X" give the same key set.
     */
    private val STOP = setOf(
        "the", "a", "an", "of", "in", "on", "is", "are", "what", "which", "how",
        "does", "do", "to", "and", "for", "why", "when", "who", "it", "its",
        "this", "that", "be", "was", "with", "as", "by", "at", "from", "or",
        "can", "did", "state", "explain", "describe", "define", "name", "give"
    )

    /**
     * After lowercasing, letters outside a-z act as separators, and single-character tokens are
     * dropped.
     */
    internal fun keyWords(q: String): Set<String> =
        q.lowercase().split(Regex("[^a-z0-9]+"))
            .filter { it.length > 1 && it !in STOP }
            .toSet()

    internal fun similar(a: Set<String>, b: Set<String>): Boolean {
        // With an empty key set, two questions count as similar only when both are empty, so
        // questions made only of stop words dedupe against each other.
        if (a.isEmpty() || b.isEmpty()) return a == b
        val inter = a.intersect(b).size
        val union = a.union(b).size
        val jaccard = inter.toFloat() / union
        if (jaccard >= 0.7f) return true
        // Containment catches a stem restated inside a longer question,
        // where Jaccard alone drowns in the extra words.
        val smaller = min(a.size, b.size)
        // Containment needs at least 3 key words on the smaller side. For example, 3 words all
        // inside a 6-word question give Jaccard 0.5, but 3 >= 2.55 matches.
        return smaller >= 3 && inter >= 0.85f * smaller
    }
}
