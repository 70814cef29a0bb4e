package com.tordetia.app.data.memory

import com.tordetia.app.data.db.MaterialPart
import com.tordetia.app.data.db.MemoryChunk
import com.tordetia.app.data.repo.FlashcardPlanner
import kotlin.math.roundToInt

/**
 * Pure logic for the study tools that work on user materials: ask, key
 * points, practice questions and mark-my-answer.
 */
object MaterialStudy {

    // ══════════════════════════════════════════════════════════════════════
    // Chunk retrieval: keyword overlap scoring on crude stems, not
    // embeddings.
    // ══════════════════════════════════════════════════════════════════════

    /** Words that appear in almost every chunk and so cite nothing. */
    private val STOP = setOf(
        "the", "and", "for", "with", "that", "this", "from", "have", "they", "you",
        "are", "was", "were", "would", "could", "should", "about", "there", "their",
        "then", "than", "what", "when", "where", "which", "while", "will", "your",
        "into", "over", "after", "because", "between", "both", "each", "other",
        "some", "such", "these", "those", "through", "under", "using", "upon",
        "very", "just", "also", "can", "one", "two", "not", "but", "all", "how",
        "does", "did", "why", "who", "its", "has", "had", "been", "being", "them",
        "more", "most",
        // Question verbs, which say nothing about the topic asked.
        "explain", "describe", "state", "give", "define", "name", "list", "mean",
        "means", "calculate", "suggest", "outline", "compare", "identify",
        "evaluate", "discuss", "show",
    )

    /** A crude stem: lowercase, runs of letters and digits, longer than 2. */
    fun stems(text: String): Set<String> =
        text.lowercase()
            .split(Regex("[^\\p{L}\\p{N}]+"))
            .filter { it.length >= 3 && it !in STOP }
            // Long words are cut to six letters, so "climate" and "climatic"
            // share a stem; shorter ones only lose a plural "s".
            .map { if (it.length > 6) it.take(6) else it.removeSuffix("s") }
            .toSet()

    /** Overlap of question stems with a chunk's own text and its title. A
     *  title hit counts two, a body hit one. */
    fun score(chunk: MemoryChunk, query: Set<String>): Int {
        if (query.isEmpty()) return 0
        val body = stems(chunk.text)
        val title = stems(chunk.title)
        // Example: a query stem "climat" found in the title "Climate" and in the body word
        // "climatic" scores 2 + 1 = 3.
        return query.sumOf { s -> (if (s in title) 2 else 0) + (if (s in body) 1 else 0) }
    }

    /**
     * Pick the chunks worth sending. When all of them fit in [maxChars], the
     * first [maxCount] go as they are. Otherwise rank by score (keeping the
     * original order when nothing scores) and take the best that fit, always
     * at least one so the model has something to be grounded in.
     */
    fun retrieve(
        chunks: List<MemoryChunk>,
        question: String,
        maxChars: Int = 3_200,
        maxCount: Int = 6,
    ): List<MemoryChunk> {
        if (chunks.isEmpty()) return emptyList()
        // When everything fits, no ranking happens: the first maxCount chunks go in their stored
        // order, even if later ones would match the question better.
        if (chunks.sumOf { it.text.length } <= maxChars) return chunks.take(maxCount)
        val query = stems(question)
        // sortedByDescending is stable, so chunks with equal scores keep their original order.
        // When no chunk scores above zero, ifEmpty falls back to every chunk in its original
        // order.
        val ranked = chunks
            .map { it to score(it, query) }
            .filter { it.second > 0 }
            .sortedByDescending { it.second }
            .map { it.first }
            .ifEmpty { chunks }
        val picked = mutableListOf<MemoryChunk>()
        var used = 0
        for (chunk in ranked) {
            if (picked.size >= maxCount) break
            // The loop uses continue rather than break, so a shorter chunk ranked lower can still
            // fill the remaining room. The first chunk is always taken even when it alone is
            // longer than maxChars, so the result can exceed maxChars by that one chunk.
            if (used + chunk.text.length > maxChars && picked.isNotEmpty()) continue
            picked += chunk
            used += chunk.text.length
        }
        return picked
    }

    /** Human place for a source line: the title, with the page when there is one. */
    fun where(chunk: MemoryChunk): String =
        if (chunk.page > 0) "${chunk.title} · p. ${chunk.page}" else chunk.title

    // ══════════════════════════════════════════════════════════════════════
    // Ask this material — grounded answers with inline citations.
    // ══════════════════════════════════════════════════════════════════════

    /**
     * The sentence the model must emit word for word when the material does
     * not cover the question, so a refusal can be told from an answer.
     */
    const val NOT_COVERED = "NOT IN MATERIAL"

    const val ASK_BUDGET = 600

    /** System prompt for a question on the material. The excerpts are
     *  labelled [1]..[n] here and the answer must cite them the same way, so
     *  no mapping back through chunk ids is needed. [boardLine] is appended
     *  right after the opening sentence. */
    fun askSystem(
        name: String,
        kind: MaterialKind,
        excerpts: List<MemoryChunk>,
        boardLine: String = "",
    ): String = buildString {
        append("You answer a student's question using ONLY the numbered excerpts from their ")
        append(kind.promptHint).append(" \"").append(name).append("\" below.")
        // boardLine is appended straight after "below.", so it must carry its own leading space or
        // newline.
        append(boardLine)
        append("\n\nRules:\n")
        append("- Use only what the excerpts say. Do not add facts from memory.\n")
        append("- After each sentence, cite the excerpt it comes from, like [1] or [2][3].\n")
        append("- If the excerpts do not contain the answer, reply with exactly: ")
        append(NOT_COVERED).append("\n")
        append("- Be clear and short: under 150 words. No preamble.\n")
        append("Write any maths in plain text with Unicode symbols (for example × · ÷ ² ³ √ π θ ≤ ≥ ≠ → ∞), never in LaTeX or TeX markup: no \$…\$, \\(…\\), \\frac, \\cdot, \\theta or similar.")
        append("\n\nEXCERPTS\n")
        // Labels start at 1. parseAnswer subtracts 1 to get an index, so excerpts must be passed
        // there in this same order.
        excerpts.forEachIndexed { i, c ->
            append("[${i + 1}] (").append(where(c)).append(")\n")
            append(c.text.trim()).append("\n\n")
        }
    }

    data class Answer(
        /** The answer text with the refusal phrase removed — [cited] is what
         *  displays as chips. Empty when [covered] is false. */
        val text: String,
        /** Zero-based indices into the prompt's excerpt list, each for a
         *  number the model was actually given (anything else is dropped
         *  rather than shown as a dead chip). */
        val cited: List<Int>,
        /** False when the model gave a short reply with [NOT_COVERED] or
         *  said nothing. */
        val covered: Boolean,
    )

    /**
     * Split the model's reply into prose, citations and a coverage verdict.
     * Refusal is judged on the raw model text.
     */
    fun parseAnswer(raw: String, excerptCount: Int): Answer {
        val text = raw.trim()
        /**
         * A reply counts as a refusal only when it contains the phrase in any case and is shorter
         * than 55 characters. A longer reply that contains the phrase is treated as an answer.
         */
        val refused = text.contains(NOT_COVERED, ignoreCase = true) && text.length < 55
        if (text.isEmpty() || refused) return Answer("", emptyList(), covered = false)
        /**
         * Numbers outside 1..excerptCount are dropped. distinct keeps the order in which citations
         * first appear.
         */
        val cited = CITATION.findAll(text)
            .mapNotNull { it.groupValues[1].toIntOrNull() }
            .filter { it in 1..excerptCount }
            .map { it - 1 }
            .distinct()
            .toList()
        // In a longer reply the refusal phrase is a slip, not a refusal, so
        // remove the phrase and keep the rest.
        val clean = text.replace(NOT_COVERED, "", ignoreCase = true).trim()
        return Answer(clean, cited, covered = true)
    }

    /** Renumber the citations to their chips so a three-source answer never
     *  shows [4][7][11]; [chipOf] maps a zero-based excerpt index to its chip
     *  number, and citations without a chip are dropped. */
    fun renumberCitations(text: String, chipOf: Map<Int, Int>): String =
        CITATION.replace(text) { m ->
            val n = m.groupValues[1].toIntOrNull()
            // Citation numbers are 1-based and the chip map is keyed by zero-based index. A
            // citation without a chip becomes empty text, and the tidy-ups below then turn "fact
            // [9]." into "fact.".
            val chip = n?.let { chipOf[it - 1] }
            chip?.let { "[$it]" } ?: ""
        }.replace(Regex("(\\[\\d+])(?:\\s*\\1)+"), "$1")   // collapse [2][2]
            .replace(Regex(" +([.,;:])"), "$1")             // tidy a dangling space
            .replace(Regex(" {2,}"), " ")
            .trim()

    /** The order indices a part stands for: a chapter (level 1) brings the
     *  parts below it up to the next chapter; any other part only itself. */
    fun groupOf(part: MaterialPart, parts: List<MaterialPart>): Set<Int> {
        if (part.level != 1) return setOf(part.orderIndex)
        val out = mutableSetOf(part.orderIndex)
        // This assumes parts are in reading order. A chapter that is not in parts yields only its
        // own index.
        for (p in parts.dropWhile { it.orderIndex != part.orderIndex }.drop(1)) {
            if (p.level == 1) break
            out += p.orderIndex
        }
        return out
    }

    /** A short name for the selected parts: the whole material, one
     *  chapter's title, one part's title, or a count of parts with text. */
    fun scopeLabel(parts: List<MaterialPart>, selected: Set<Int>, kindLabel: String): String {
        if (selected.isEmpty()) return "the whole ${kindLabel.lowercase()}"
        val chapters = parts.filter { it.level == 1 && it.orderIndex in selected }
        // The chapter title is used only when the selection is exactly that chapter and all the
        // parts under it.
        if (chapters.size == 1 && groupOf(chapters.first(), parts) == selected) {
            return chapters.first().title
        }
        val picked = parts.filter { it.orderIndex in selected }
        val withText = picked.filter { it.chars > 0 }
        return when {
            withText.size == 1 -> withText.first().title
            // When no picked part has text, the first picked title is used. When the indices match
            // no part at all, the generic phrase is used.
            withText.isEmpty() -> picked.firstOrNull()?.title ?: "the parts you picked"
            else -> "${withText.size} parts"
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // Key points for one part.
    // ══════════════════════════════════════════════════════════════════════

    const val KEY_POINTS_BUDGET = 500

    /** Character limit for a part's text in the key-points call. */
    const val KEY_POINTS_CHARS = 5_000

    fun keyPointsSystem(kind: MaterialKind, partTitle: String): String =
        "Write the key points of the part \"$partTitle\" of the student's ${kind.promptHint}" +
            ", from the text they send. 3 to 8 short bullet points, each starting with \"- \" " +
            "and with its key term in **bold**. Use only what the text says. No preamble.\n" +
            "Write any maths in plain text with Unicode symbols (for example × · ÷ ² ³ √ π θ ≤ ≥ ≠ → ∞), never in LaTeX or TeX markup: no \$…\$, \\(…\\), \\frac, \\cdot, \\theta or similar."

    // ══════════════════════════════════════════════════════════════════════
    // Practice questions, written in batches and merged by [curate].
    // ══════════════════════════════════════════════════════════════════════

    data class Drafted(val question: String, val marks: Int, val answer: String)

    /** Question counts the student can pick from. */
    val QUESTION_CHOICES = listOf(5, 10, 15, 20)

    const val DEFAULT_QUESTIONS = 10

    /**
     * Example: 5 questions give 800 and 10 give 1,450. 15 and 20 would give 2,100 and 2,750, so
     * both are capped at 1,536. The floor of 400 only applies when wanted is 1 or less.
     */
    fun questionBudget(wanted: Int): Int = (wanted * 130 + 150).coerceIn(400, 1_536)

    /** System prompt for one batch of questions; [boardLine] is appended
     *  right after the requested count. */
    fun questionsSystem(kind: MaterialKind, wanted: Int, boardLine: String = ""): String = buildString {
        append("You write exam practice questions for a student from their ")
        append(kind.promptHint)
        append(", sent below. Write exactly ").append(wanted).append(" questions.")
        append(boardLine)
        append("\n\nRules:\n")
        append("- Every question must be answerable from the text alone, and its answer must use the text's own facts.\n")
        append("- Mix recall (\"State…\", \"Define…\"), explanation (\"Explain why…\") and application ")
        append("(\"Calculate…\", \"Suggest…\") questions, as a real exam does.\n")
        append("- Give each question a mark value from 1 to 6 that matches how much it asks for.\n")
        append("- The answer is a short mark scheme: one line per creditworthy point, each starting with \"- \".\n")
        when (kind) {
            MaterialKind.SPECIFICATION ->
                append("- Base each question on one numbered point of the specification and test exactly what that point says the student must know or be able to do.\n")
            MaterialKind.PAST_PAPER ->
                append("- Write new questions in the same style and at the same level as the paper's; never copy one.\n")
            else -> {}
        }
        append("\nFormat each question like this example (it is on another subject; never reuse it):\n")
        append("Q: State two functions of the human skeleton.\nMARKS: 2\nANSWER:\n")
        append("- supports the body and gives it shape\n- protects organs such as the brain and heart\n")
        append("\nWrite the whole question after \"Q:\", never a number. Leave a blank line between questions. ")
        append("No preamble.\n")
        append("Write any maths in plain text with Unicode symbols (for example × · ÷ ² ³ √ π θ ≤ ≥ ≠ → ∞), never in LaTeX or TeX markup: no \$…\$, \\(…\\), \\frac, \\cdot, \\theta or similar.")
    }

    /** Parse the loose Q:/MARKS:/ANSWER: blocks the model writes. Tolerates
     *  numbered questions and marks written on the question line. */
    fun parseQuestions(raw: String): List<Drafted> {
        val out = mutableListOf<Drafted>()
        var q: StringBuilder? = null
        var marks = 0
        var answer: StringBuilder? = null
        fun flush() {
            val question = q?.toString()?.trim().orEmpty()
            if (question.isNotEmpty()) {
                // A mark suffixed to the question ("(3 marks)") is taken when
                // no MARKS: line gave one, and stripped from the text.
                var text = question
                var m = marks
                INLINE_MARKS.find(text)?.let { hit ->
                    if (m == 0) m = hit.groupValues[1].toInt()
                    text = text.removeRange(hit.range).trim()
                }
                // With no mark from a MARKS: line or from the question text, a question is worth
                // 2. Any mark is clamped to 1..10, so a stated 0 is also treated as missing.
                out += Drafted(text, (if (m == 0) 2 else m).coerceIn(1, 10), answer?.toString()?.trim().orEmpty())
            }
            q = null; marks = 0; answer = null
        }
        // CRLF is normalised first, so the $ anchors in the line patterns don't have to deal with
        // a trailing carriage return.
        for (line in raw.replace("\r\n", "\n").split('\n')) {
            val qm = Q_LINE.matchEntire(line)
            // A line that opens with a dash is an answer row — never start a
            // new question on one.
            if (qm != null && !line.trimStart().startsWith("-")) {
                flush()
                q = StringBuilder(qm.groupValues[1])
                continue
            }
            // Lines before the first Q: line, such as a preamble, are skipped.
            if (q == null) continue
            // Only the FIRST MARKS:/ANSWER: belongs to the question; a repeat
            // once the answer has started is content, not a new block.
            val mm = MARKS_LINE.find(line)
            // MARKS_LINE reads only the leading one or two digits, so "MARKS: 3 (recall)" gives 3.
            // Once the answer has started, a MARKS: line is added to the answer text instead.
            if (mm != null && answer == null) {
                marks = mm.groupValues[1].toInt()
                continue
            }
            val am = ANSWER_LINE.matchEntire(line)
            if (am != null && answer == null) {
                answer = StringBuilder(am.groupValues[1])
                continue
            }
            val a = answer
            if (a != null) {
                // Answer rows are joined with newlines and blank lines are dropped. A blank line
                // does not end a question; only the next Q: line or the end of the reply does.
                if (line.isNotBlank()) a.append(if (a.isEmpty()) "" else "\n").append(line.trim())
                continue
            }
            // The !! is needed because flush() captures q and reassigns it, so Kotlin cannot
            // smart-cast it. It is non-null here because of the check above. For the same reason
            // answer is copied into a local val a few lines up.
            if (line.isNotBlank()) q!!.append(' ').append(line.trim())
        }
        // This last flush keeps the final block, which no later Q: line would close.
        flush()
        return out
    }

    /**
     * Keep a question only when it is a real question that the source
     * covers: at least half of its substantive words must appear in the
     * material, either as the same stem or sharing a root of four letters or
     * more.
     */
    fun grounded(d: Drafted, source: String): Boolean {
        // Fewer than four whitespace-separated words, or a blank answer, rejects the question
        // outright.
        if (Regex("\\s+").split(d.question).size < 4 || d.answer.isBlank()) return false
        // Judge the answer's words; when it has none with letters, fall back
        // to the question's. With neither, the question fails.
        val factWords = groundedWords(d.answer)
            .ifEmpty { groundedWords(d.question) }
        if (factWords.isEmpty()) return false
        val sourceStems = stems(source)
        // sameRoot lets "react" match the source stem "reacti", cut from "reaction". It scans
        // every source stem for each word.
        val grounded = factWords.count { w -> w in sourceStems || sourceStems.any { sameRoot(w, it) } }
        // Example: 3 of 5 words found passes, since 3 ≥ 2.5, but 2 of 5 fails.
        return grounded >= factWords.size * 0.5
    }

    /** Two stems name the same word coming from the same root. */
    private fun sameRoot(a: String, b: String): Boolean =
        minOf(a.length, b.length) >= 4 && (a.startsWith(b) || b.startsWith(a))

    /** Round-robin merge batches, up to [max] questions, dropping
     *  near-duplicate questions. */
    fun curate(batches: List<List<Drafted>>, max: Int): List<Drafted> {
        val kept = mutableListOf<Drafted>()
        val keys = mutableListOf<Set<String>>()
        val rounds = batches.maxOfOrNull { it.size } ?: 0
        // Round-robin order: first the first question of every batch, then the second of each, and
        // so on. In each round, earlier batches win against near-duplicates.
        for (i in 0 until rounds) for (batch in batches) {
            val d = batch.getOrNull(i) ?: continue
            // The limit is checked before taking a question, so a max of 0 or less returns
            // nothing.
            if (kept.size >= max) return kept
            val key = FlashcardPlanner.keyWords(d.question)
            if (keys.any { FlashcardPlanner.similar(it, key) }) continue
            kept += d
            keys += key
        }
        return kept
    }

    /** Best-matching part for a drafted question, by shared words; null only
     *  when there are no parts. */
    fun bestPart(d: Drafted, parts: Map<Int, String>): Int? {
        if (parts.isEmpty()) return null
        val words = stems(d.question + " " + d.answer)
        // When no title shares a word, maxByOrNull still returns the first entry, so the result is
        // null only for an empty map.
        return parts.entries.maxByOrNull { (_, title) -> stems(title).count { it in words } }?.key
    }

    // ══════════════════════════════════════════════════════════════════════
    // Mark my answer — one YES/NO call per point on the mark scheme.
    // ══════════════════════════════════════════════════════════════════════

    data class PointResult(val point: String, val made: Boolean)

    data class Marking(
        val score: Int,
        val outOf: Int,
        val points: List<PointResult>,
    ) {
        val summary: String
            get() = when {
                // all() is true for an empty list, so a marking with no points reads as every
                // point made.
                points.all { it.made } -> "Every point in the mark scheme is there."
                points.none { it.made } -> "None of the mark-scheme points are there yet."
                else -> "${points.count { it.made }} of ${points.size} mark-scheme points are there."
            }
    }

    const val POINT_BUDGET = 900

    /** What the model sees per call: the question, the WHOLE mark scheme
     *  (so a point credits only when the answer itself states it), then the
     *  one point being checked. */
    fun pointMessage(question: String, points: List<String>, index: Int, answer: String): String {
        // Points are numbered from 1 for the model. index is zero-based and must be in range, or
        // points[index] throws.
        val numbered = points.mapIndexed { i, p -> "${i + 1}. $p" }
        return "Question: $question\n\n" +
            "The whole mark scheme, for context:\n${numbered.joinToString("\n")}\n\n" +
            "The point to check: ${points[index]}\n\n" +
            "Student's answer: $answer\n\n" +
            "Does the student's answer itself make this point?"
    }

    /**
     * This accepts "Q:", "Q.", "Question 3:", a leading "1." or "1)", and markdown asterisks
     * around the label. The capture is the rest of the line.
     */
    private val Q_LINE = Regex(
        "^\\s*(?:\\d+[.)]\\s*)?\\**Q(?:uestion)?\\s*\\d*\\**\\s*[:.]\\s*\\**\\s*(.*)$",
        RegexOption.IGNORE_CASE,
    )
    private val MARKS_LINE =
        Regex("^\\s*\\**MARKS?\\**\\s*[:=]\\s*\\**\\s*\\(?(\\d{1,2})", RegexOption.IGNORE_CASE)
    /**
     * A bare "A:" also opens the answer. It counts only while no answer has started.
     */
    private val ANSWER_LINE =
        Regex("^\\s*\\**(?:ANSWER|MARK SCHEME|A)\\**\\s*[:.]\\s*\\**\\s*(.*)$", RegexOption.IGNORE_CASE)
    private val INLINE_MARKS = Regex("\\((\\d{1,2})\\s*marks?\\)\\s*$", RegexOption.IGNORE_CASE)
    /**
     * Only one or two digits are read, so a citation like [100] is left untouched.
     */
    private val CITATION = Regex("\\[(\\d{1,2})]")
    /**
     * The marker must be followed by whitespace, so "-5 °C" is not taken as a bullet.
     */
    private val BULLET = Regex("^(?:[-•*–]|\\d{1,2}[.)])\\s+")
    /**
     * Word boundaries keep NOT, NOTE and YESTERDAY from counting as a verdict.
     */
    private val VERDICT = Regex("\\b(YES|NO)\\b", RegexOption.IGNORE_CASE)

    /** Mark-scheme points: the bullet lines when there are any, otherwise
     *  the whole scheme as a single point — an unbulleted scheme must not
     *  lose its content. */
    fun markPoints(scheme: String): List<String> {
        val lines = scheme.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val bullets = lines.filter { BULLET.containsMatchIn(it) }
            .map { it.replace(BULLET, "").trim() }
            .filter { it.isNotEmpty() }
        if (bullets.isNotEmpty()) return bullets
        // A scheme made only of blank lines gives no points at all.
        return listOfNotNull(lines.joinToString(" ").takeIf { it.isNotBlank() })
    }

    const val POINT_QUICK_BUDGET = 60

    /** The standing rules for checking one point. */
    private const val POINT_RULES =
        "You check a student's exam answer against ONE point of the mark scheme. " +
            "Reply YES only if the answer itself states that point, in any wording; do not assume the student meant it. " +
            "Reply NO if the answer leaves the point out, gets it wrong, or only makes other points. " +
            "Reply with the single word YES or NO."

    /** The point rules with thinking switched on. */
    val POINT_SYSTEM = "$POINT_RULES\n/think"

    /** The point rules without the thinking switch. */
    const val POINT_SYSTEM_QUICK = POINT_RULES

    /**
     * First verdict after the last "</think>" in [raw], or in the whole
     * reply when there is none. Returns null when no YES or NO is found.
     */
    fun parseYes(raw: String): Boolean? {
        // substringAfterLast returns the whole reply when there is no "</think>". So text inside
        // an unclosed thinking block is searched too, and its first YES or NO wins.
        val answered = raw.substringAfterLast("</think>")
        VERDICT.find(answered)?.let { return it.value.equals("yes", ignoreCase = true) }
        return null
    }

    /** The marked score: when there are at least as many points as marks,
     *  one point is one mark; a scheme with fewer points scales up so the
     *  ratio — not the raw count — is what scores. */
    fun score(points: List<PointResult>, marks: Int): Int {
        // An empty list scores 0 here and also avoids dividing by zero below.
        if (points.isEmpty()) return 0
        val made = points.count { it.made }
        // Example: 4 points for 2 marks with 3 made gives min(3, 2) = 2. With 3 points for 6 marks
        // and 2 made, 2 × 6 / 3 = 4. With 4 points for 6 marks and 1 made, 1.5 rounds to 2.
        return if (points.size >= marks) made.coerceAtMost(marks)
        else ((made * marks).toFloat() / points.size).roundToInt().coerceIn(0, marks)
    }

    /** Stems of [text] that contain at least one letter. */
    private fun groundedWords(text: String): List<String> =
        stems(text).filter { w -> w.any { it.isLetter() } }
}
