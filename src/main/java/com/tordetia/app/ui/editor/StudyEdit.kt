package com.tordetia.app.ui.editor

import com.tordetia.app.util.WikiLinkParser
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil

/** Turns a highlighted part of the note into clearer or shorter text, with a fact-checking pass. */
object StudyEdit {

    /** The heading that marks a summary block at the top of a note. */
    const val SUMMARY_HEADING = "Summary"

    const val MIN_WORDS = 5

    /** Output budget for a TRUE/FALSE verdict. */
    const val VERDICT_BUDGET = 900

    /** Output budget for the fact-check screen (one corrected statement). */
    const val FIX_BUDGET = 160

    /** Most statements checked in one part. */
    const val MAX_CHECKED_SENTENCES = 24

    /** Most statements added by an answer that are checked. */
    const val MAX_ADDED_CHECKS = 12

    private const val ROLE =
        "You are Tordetia's study editor. You improve a student's own revision notes so they are correct, complete and easy to learn from. You write the notes themselves, in the student's voice, never a message to the student."

    /** A space-separated token (word, number or equation fragment). */
    private val WORD = Regex("""\S*[\p{L}\p{N}]\S*""")

    /** Anything that is not a letter or a digit, for comparing statements. */
    private val NON_WORD = Regex("""[^\p{L}\p{N}]+""")

    /** Sentence ends (punctuation followed by whitespace) and line breaks. */
    private val SENTENCE_BREAK = Regex("""(?<=[.!?])\s+|\n+""")

    /** A line that starts like a list item. */
    private val LIST_ITEM = Regex("""^(?:[-*+•◦]|\d+[.)]|[a-z][.)])\s""")

    /** Output budget for a request of this kind, from the number of words asked for. */
    fun budget(kind: FollowUpKind, input: String): Int {
        val target = targetWords(kind, words(input))
        return when (kind) {
            // For example, EXPAND of 100 words targets 200 words, giving a budget of 800.
            FollowUpKind.EXPAND -> (target * 3 + 200).coerceIn(500, 1536)
            FollowUpKind.SIMPLIFY -> (target * 2 + 200).coerceIn(400, 1536)
            else -> (target * 2 + 150).coerceIn(250, 700)
        }
    }

    /** How many words the model is asked to write for a part of [w] words. */
    fun targetWords(kind: FollowUpKind, w: Int): Int = when (kind) {
        // For example, 10 words gives 50 (at least w + 40), and 400 words gives 700 (at most w +
        // 300).
        FollowUpKind.EXPAND -> (w * 2).coerceIn(w + 40, w + 300)
        // For example, 100 words gives 120 and 20 words gives 30.
        FollowUpKind.SIMPLIFY -> maxOf(w * 6 / 5, w + 10)
        else -> bulletCount(w) * 15
    }

    /** How many summary points fit a part of [w] words: one per 25 words, between three and eight. */
    fun bulletCount(w: Int): Int = (w / 25).coerceIn(3, 8)

    /** Longest piece, in characters, that is sent as one request. */
    fun maxPartChars(kind: FollowUpKind): Int = when (kind) {
        FollowUpKind.EXPAND -> 600
        FollowUpKind.SIMPLIFY -> 1_200
        else -> 4_000
    }

    /**
     * Only tokens with a letter or digit count, so "F = ma" is 2 words.
     */
    fun words(text: String): Int = WORD.findAll(text).count()

    /** Lower-case text reduced to single-space words, for comparing statements. */
    private fun normal(s: String): String = NON_WORD.replace(s.lowercase(Locale.ROOT), " ").trim()

    private fun wordList(s: String): List<String> = normal(s).split(' ').filter { it.isNotEmpty() }

    /** Share of the original's sentences (six words or more) that the result repeats almost word for word. */
    fun verbatimShare(original: String, result: String): Double {
        val sentences = SENTENCE_BREAK.split(original).map { wordList(it) }.filter { it.size >= 6 }
        // With no sentence of six words or more, nothing counts as copied.
        if (sentences.isEmpty()) return 0.0
        val candidates = SENTENCE_BREAK.split(result).map { wordList(it) }.filter { it.isNotEmpty() }
        // A result sentence counts as a copy when it has at most four more words than the original
        // sentence and shares at least 85% of the original's words, counted with repeats. For
        // example, a 10-word sentence is copied by a result sentence of up to 14 words that shares
        // 9 of them (8.5 is needed).
        val copied = sentences.count { o -> candidates.any { r -> r.size <= o.size + 4 && overlap(o, r) >= o.size * 0.85 } }
        return copied.toDouble() / sentences.size
    }

    private fun overlap(a: List<String>, b: List<String>): Int {
        val left = b.groupingBy { it }.eachCount().toMutableMap()
        var shared = 0
        // Each word of b can be matched only once, so a = [the, the, cat] against b = [the, cat]
        // gives 2, not 3.
        for (w in a) if ((left[w] ?: 0) > 0) {
            shared++; left[w] = left[w]!! - 1
        }
        return shared
    }

    /** Whether a line is a heading: a markdown heading, or a short line without sentence punctuation that is not a list item or a formula and is written in capitals or title case. */
    fun isHeading(line: String): Boolean {
        val t = line.trim()
        if (t.isEmpty()) return false
        if (t.startsWith("#")) return true
        // A line with '=' is taken as a formula and never as a heading.
        if (LIST_ITEM.containsMatchIn(t) || t.contains('=')) return false
        if (t.none { it.isLetter() }) return false
        val bare = t.trim('*', '_', ' ')
        if (bare.isEmpty() || words(bare) > 8 || bare.length > 60) return false
        if (bare.last() in ".!?,;") return false
        if (bare.endsWith(":")) return true
        val letters = bare.filter { it.isLetter() }
        // At least two letters are needed, so a lone capital such as "A" does not pass as an
        // all-caps heading.
        if (letters.length >= 2 && letters.all { it.isUpperCase() }) return true
        // Title case: the first word and every word of four letters or more start with a capital.
        val tokens = bare.split(Regex("""\s+""")).filter { tok -> tok.any { it.isLetter() } }
        if (tokens.isEmpty()) return false
        // Words under four letters are ignored, so "Laws of Motion" passes as title case.
        if (!tokens.first().first { it.isLetter() }.isUpperCase()) return false
        return tokens.filter { tok -> tok.count { it.isLetter() } >= 4 }.all { tok -> tok.first { it.isLetter() }.isUpperCase() }
    }

    /** A piece of a note small enough to expand or simplify on its own, with the heading it sits under. */
    data class Part(val start: Int, val end: Int, val heading: String?)

    /**
     * The part of a note between [from] and [to], split into pieces of at most [maxChars] characters at headings,
     * blank lines and sentence ends. Heading lines are left out of the pieces and given as their heading;
     * pieces shorter than [minWords] words are dropped.
     */
    fun parts(
        text: String, from: Int, to: Int, maxChars: Int, minWords: Int,
        splitAtHeadings: Boolean = true,
    ): List<Part> {
        val lo = from.coerceIn(0, text.length)
        val hi = to.coerceIn(lo, text.length)
        val lines = mutableListOf<Pair<Int, Int>>()
        var p = lo
        while (true) {
            val nl = text.indexOf('\n', p)
            // A newline at or past hi ends the last line at hi. The loop always adds at least one
            // line, even when lo == hi.
            val end = if (nl < 0 || nl >= hi) hi else nl
            lines += p to end
            if (end >= hi) break
            p = end + 1
        }
        /**
         * With a single non-blank line, heading detection is off, so a one-line selection that
         * looks like a heading is not dropped as a heading.
         */
        val headingsOn = splitAtHeadings && lines.count { (s, e) -> text.substring(s, e).isNotBlank() } > 1
        val out = mutableListOf<Part>()
        var heading: String? = null
        var curStart = -1
        var curEnd = -1
        fun flush() {
            if (curStart >= 0 && words(text.substring(curStart, curEnd)) >= minWords) {
                out += Part(curStart, curEnd, heading)
            }
            curStart = -1
        }
        for ((s, e) in lines) {
            val line = text.substring(s, e)
            if (line.isBlank()) {
                // A blank line ends the current piece once it is at least half full.
                if (curStart >= 0 && curEnd - curStart >= maxChars / 2) flush()
                continue
            }
            if (headingsOn && isHeading(line)) {
                flush()
                // For example, "## **Forces:**" becomes "Forces".
                heading = line.trim().trimStart('#').trim().trim('*', '_').trim().removeSuffix(":").trim()
                continue
            }
            // Offsets must stay indexes into text, so the whitespace is counted and skipped rather
            // than trimmed off.
            val a = s + (line.length - line.trimStart().length)   // skip leading and trailing whitespace
            val b = e - (line.length - line.trimEnd().length)
            for ((ps, pe) in pieces(text, a, b, maxChars)) {
                // The size is measured from the piece's start, including the line breaks in
                // between, so a part never grows past maxChars through joining.
                if (curStart >= 0 && pe - curStart > maxChars) flush()
                if (curStart < 0) curStart = ps
                curEnd = pe
            }
        }
        flush()
        return out
    }

    /** Splits a line into pieces of at most [maxChars], at the sentence ends closest to even cuts. */
    private fun pieces(text: String, s: Int, e: Int, maxChars: Int): List<Pair<Int, Int>> {
        if (e - s <= maxChars) return listOf(s to e)
        val out = mutableListOf<Pair<Int, Int>>()
        var a = s
        // This is the number of pieces aimed for. 2500 characters with maxChars 1200 gives 3, so
        // the first cut aims near a + 833.
        var left = ceil((e - s).toDouble() / maxChars).toInt()
        while (left > 1) {
            val ideal = a + (e - a) / left
            var best = -1
            // Stopping before e - 1 keeps text[i + 1] in range, and stopping before a + maxChars
            // keeps each piece within the limit. Only punctuation followed by a space counts as a
            // cut.
            for (i in a + 1 until minOf(a + maxChars, e - 1)) {
                if (text[i] in ".!?" && text[i + 1] == ' ' &&
                    (best < 0 || abs(i + 1 - ideal) < abs(best - ideal))
                ) best = i + 1
            }
            // With no sentence end in range, the rest stays as one piece, which can be longer than
            // maxChars.
            if (best < 0) break
            out += a to best
            // The piece ends before the space, and the next one starts after it.
            a = best + 1
            left--
        }
        out += a to e
        return out
    }

    /**
     * The statements worth checking in a piece of the note: sentences of four words or more with any list mark
     * removed, headings left out, without repeats and at most [MAX_CHECKED_SENTENCES].
     */
    fun claims(text: String): List<String> = SENTENCE_BREAK.split(text)
        .map { it.replace(LEADING_MARK, "").trim() }
        .filter { words(it) >= 4 && !isHeading(it) }
        .distinct()
        .take(MAX_CHECKED_SENTENCES)

    private val LEADING_MARK = Regex("""^\s*(?:[-*•+◦]|\d+[.)])\s+""")

    /** A line naming the notes the statement comes from, or nothing when there is no title. */
    private fun topicLine(title: String): String =
        if (title.isBlank()) "" else " The statement comes from notes titled \"${title.trim()}\"."

    /** First step of checking a statement: ask for a minimally corrected version of it. */
    fun screenSystem(title: String, boardLine: String): String =
        "You check a single statement from a student's revision notes.${topicLine(title)}$boardLine" +
            "\n\nIf it contains a factual error, reply with the corrected statement, changing as little as possible. " +
            "If it is already correct, reply with the statement unchanged. Reply with one sentence only.\n" +
            "Write any maths in plain text with Unicode symbols (for example × · ÷ ² ³ √ π θ ≤ ≥ ≠ → ∞), never in LaTeX or TeX markup: no \$…\$, \\(…\\), \\frac, \\cdot, \\theta or similar."

    /** Second step of checking: a one-word TRUE/FALSE verdict on the statement. */
    fun verdictSystem(title: String, boardLine: String): String =
        "You check single statements from a student's revision notes for factual accuracy.${topicLine(title)}$boardLine" +
            "\n\nReply with exactly one word: TRUE if the statement is factually correct, or FALSE if it contains a factual error." +
            " Informal wording or a missing detail is not an error.\n/think"

    /** Reads a verdict out of the model's reply; null when both verdicts or neither appear. */
    fun parseVerdict(raw: String): Boolean? {
        // The text is upper-cased first, so the patterns need no case flag. The word boundaries
        // keep INCORRECT from matching CORRECT.
        val t = raw.uppercase(Locale.ROOT)
        val no = SAYS_FALSE.containsMatchIn(t)
        val yes = SAYS_TRUE.containsMatchIn(t)
        return when {
            no && !yes -> false
            yes && !no -> true
            else -> null
        }
    }

    private val SAYS_FALSE = Regex("""\b(?:FALSE|WRONG|INCORRECT)\b""")
    private val SAYS_TRUE = Regex("""\b(?:TRUE|CORRECT)\b""")

    /**
     * The corrected statement from a screen reply, or null when the reply keeps the statement as it was.
     * Lead-in lines, list marks, labels such as "Corrected statement:" and quotes are stripped first.
     */
    fun parseScreen(raw: String, claim: String): String? {
        val lines = raw.replace("\r\n", "\n").split('\n').map { it.trim() }
            .filter { it.isNotEmpty() && !CHATTY_OPENER.matches(it) && !HERE_IS.matches(it) }
        val line = lines.firstOrNull() ?: return null
        val fixed = line.replace(LEADING_MARK, "")
            .replace(FIX_LABEL, "")
            .replace(SAYS_CORRECT, "")
            .trim().trim('"', '“', '”', '*', ' ')
        // Fewer than three words is taken as no correction, for example a leftover "Yes." after
        // stripping.
        if (words(fixed) < 3 || sameStatement(fixed, claim)) return null
        return fixed
    }

    /** Whether two statements are the same once case, dashes, punctuation and spacing are ignored. */
    fun sameStatement(a: String, b: String): Boolean = sameStatementKey(a) == sameStatementKey(b)

    private fun sameStatementKey(s: String): String =
        PROSE_MARKS.replace(s.lowercase(Locale.ROOT).replace('−', '-').replace('–', '-'), " ")
            .replace(SPACES, " ").trim()

    private val PROSE_MARKS = Regex("""[,.;:!?"'“”‘’()\[\]*_]""")

    private val SPACES = Regex("\\s+")

    private val CHATTY_OPENER = Regex("""^(?:sure|okay|ok|certainly|of course|absolutely)\b.*$""", RegexOption.IGNORE_CASE)

    private val HERE_IS = Regex(
        """^(?:here(?:'s| is| are)|below is|below are|this is|these are)\b.*:\s*$""",
        RegexOption.IGNORE_CASE,
    )

    private val FIX_LABEL = Regex(
        """^(?:corrected(?: statement| sentence)?|correction|answer)\s*:\s*""", RegexOption.IGNORE_CASE,
    )

    private val SAYS_CORRECT = Regex(
        """^(?:(?:the |this )?(?:statement|sentence)(?: above)? is (?:already )?(?:correct|accurate|true)|correct|true|yes)\b[.!:]?\s*""",
        RegexOption.IGNORE_CASE,
    )

    /** Filler words a rewording may add without changing the fact. */
    private val FILLER = setOf(
        "the", "a", "an", "of", "in", "on", "at", "to", "for", "and", "its",
        "their", "this", "that", "is", "are", "with",
    )

    /** Whether a screen's answer only rewords the claim: it drops words without adding any, or adds only filler or title words. */
    fun isRewording(claim: String, fixed: String, title: String): Boolean {
        val before = wordList(claim).groupingBy { it }.eachCount()
        val after = wordList(fixed).groupingBy { it }.eachCount()
        // Words are counted with repeats. For "the heart has four chambers" against "the heart has
        // three chambers", added is [three] and removed is [four], so it is not a rewording.
        val added = after.flatMap { (w, n) -> List((n - (before[w] ?: 0)).coerceAtLeast(0)) { w } }
        val removed = before.flatMap { (w, n) -> List((n - (after[w] ?: 0)).coerceAtLeast(0)) { w } }
        // Identical word counts, such as a reordered sentence, give false here, so that case still
        // goes on to a verdict.
        if (added.isEmpty()) return removed.isNotEmpty()
        val titleWords = wordList(title).toSet()
        return removed.isEmpty() && added.all { it in FILLER || it in titleWords }
    }

    /** Checks every statement of [original]; [FactCheck.understood] is set once any statement gets a clear verdict. */
    suspend fun factCheck(
        original: String,
        context: Context,
        boardLine: String,
        call: suspend (String, String, Int) -> Result<String>,
    ): FactCheck {
        val fixes = mutableListOf<Fix>()
        var understood = false
        for (claim in claims(original)) {
            when (val v = checkSentence(claim, context, boardLine, call)) {
                Verdict.Unclear -> {}
                // Fine counts as understood even when no verdict was asked for.
                Verdict.Fine -> understood = true
                is Verdict.Wrong -> {
                    understood = true
                    fixes += Fix(claim, v.right)
                }
            }
        }
        return FactCheck(fixes, understood)
    }

    /** Checks one statement: a screen proposes a correction, then a verdict has to call the statement false twice. */
    suspend fun checkSentence(
        claim: String,
        context: Context,
        boardLine: String,
        call: suspend (String, String, Int) -> Result<String>,
    ): Verdict {
        // Bold marks are removed before sending, but a Fix keeps the claim as written so it still
        // matches the note text.
        val plain = claim.replace("**", "")
        val raw = call(plain, screenSystem(context.title, boardLine), FIX_BUDGET).getOrNull() ?: return Verdict.Unclear
        val right = parseScreen(raw, plain)
        // When there is no correction or only a rewording, no verdict is asked for and the
        // statement counts as Fine, even though it never got a TRUE.
        if (right == null || isRewording(plain, right, context.title)) return Verdict.Fine
        val judge = verdictSystem(context.title, boardLine)
        // A failed call or a reply naming both or neither verdict gives Unclear.
        val first = call(plain, judge, VERDICT_BUDGET).getOrNull()?.let { parseVerdict(it) } ?: return Verdict.Unclear
        if (first) return Verdict.Fine
        // A second verdict must also say FALSE before the correction is used.
        val second = call(plain, judge, VERDICT_BUDGET).getOrNull()?.let { parseVerdict(it) }
        return if (second == false) Verdict.Wrong(right) else Verdict.Fine
    }

    /** Checks the statements an answer added that were not in [original], and replaces those found wrong. */
    suspend fun checkAdded(
        original: String,
        note: String,
        context: Context,
        boardLine: String,
        call: suspend (String, String, Int) -> Result<String>,
    ): String {
        val known = SENTENCE_BREAK.split(original).map { wordList(it) }.filter { it.isNotEmpty() }
        fun alreadyChecked(s: String): Boolean {
            val w = wordList(s)
            // The direction is the reverse of verbatimShare: the new sentence must be at most four
            // words longer than a known sentence, and 85% of the new sentence's own words must
            // appear in it.
            return known.any { o -> w.size <= o.size + 4 && overlap(w, o) >= w.size * 0.85 }
        }
        var out = note
        // claims() already stops at MAX_CHECKED_SENTENCES before the filter, so at most 12 of
        // those first 24 are checked.
        for (claim in claims(note).filterNot { alreadyChecked(it) }.take(MAX_ADDED_CHECKS)) {
            val v = checkSentence(claim, context, boardLine, call)
            // The unstripped claim is replaced as a literal string, and only its first occurrence.
            // If that text is not found in the note, nothing changes.
            if (v is Verdict.Wrong) out = out.replaceFirst(claim, v.right)
        }
        return out
    }

    /** The outcome of checking one statement. */
    sealed interface Verdict {
        data object Fine : Verdict
        data object Unclear : Verdict
        data class Wrong(val right: String) : Verdict
    }

    /** The fact-check result for a part: the corrections found, and whether any statement got a clear verdict. */
    data class FactCheck(
        val fixes: List<Fix>,
        val understood: Boolean,
    )

    /** A wrong statement and its correction. */
    data class Fix(val wrong: String, val right: String) {
        /** The line shown for this correction. */
        val text get() = "\"$wrong\" → $right"
    }

    /** The model's reply, split into the note and its corrections. */
    data class Reply(
        val note: String,
        val corrections: List<String>,
        /** Whether the reply's facts were checked. */
        val checked: Boolean,
    )

    /** The outcome of asking the model about a part. */
    sealed interface Outcome {
        data class Done(val reply: Reply) : Outcome
        /** No answer passed the checks, so the text is kept. */
        data object Kept : Outcome
        /** The request itself failed; the message is shown as-is. */
        data class Failed(val message: String) : Outcome
    }

    /** What the model is asked to do for each kind, with the number of words to write. */
    fun task(kind: FollowUpKind, originalWords: Int): String = when (kind) {
        FollowUpKind.EXPAND ->
            "TASK: EXPAND this part of the student's notes.\n" +
                "1. Fill the gaps a student needs to fully understand it: define every technical term, say what each symbol in an equation means and its unit, add any missing step in the reasoning, and add one short worked example if it helps.\n" +
                "2. Rewrite every sentence in clearer, simpler words. Do not copy the original sentences unchanged.\n" +
                "3. Use short paragraphs, one idea each, and put key terms in **bold**.\n" +
                "Write about ${targetWords(kind, originalWords)} words. Keep every correct point from the original and stay on this part's topic."
        FollowUpKind.SIMPLIFY ->
            "TASK: SIMPLIFY this part of the student's notes so a 12-year-old could follow it.\n" +
                "1. Rewrite every sentence in plain everyday words, in short sentences of at most 15 words. Do not copy the original sentences unchanged.\n" +
                "2. Explain each technical term or symbol in brackets the first time it appears, for example \"isochoric (the volume stays the same)\".\n" +
                "3. Keep every fact, equation and example, in the same order, and do not add new topics. Put each idea on its own line.\n" +
                "Write about ${targetWords(kind, originalWords)} words."
        FollowUpKind.SUMMARISE ->
            "TASK: SUMMARISE the student's notes into revision points.\n" +
                "Write at most ${bulletCount(originalWords)} bullet points. Each one starts with \"- \", names one key idea in **bold**, and says it in at most 15 words. Include the key laws and equations with what their symbols mean. Leave out examples and repetition, and do not copy sentences from the notes."
        FollowUpKind.FLASHCARDS -> ""
    }

    /** The output format rules, shared by every kind. */
    private fun outputRules(kind: FollowUpKind, links: List<String>): String {
        val sb = StringBuilder()
        sb.append("OUTPUT\n")
        sb.append("- Reply with the finished notes only: no introduction, no \"Here is\", no closing remarks, ")
        sb.append("no questions and no list of what you changed.\n")
        if (kind == FollowUpKind.SUMMARISE) {
            sb.append("- Only the \"- \" bullet points, nothing else.")
        } else {
            sb.append("- Put key terms in **double asterisks**. Use \"- \" at the start of a line for list items. ")
            sb.append("Separate paragraphs with a blank line. Do not add headings.")
        }
        if (links.isNotEmpty()) {
            sb.append("\n- Keep these links exactly as written: ")
                .append(links.joinToString(", ")).append(".")
        }
        return sb.toString()
    }

    /** What the fact-check found, told to the model so it writes the corrected facts. */
    private fun factCheckBlock(fixes: List<Fix>): String = if (fixes.isEmpty()) {
        "FACT-CHECK RESULT (already done): nothing in the text is wrong, so keep every fact as it is."
    } else {
        "FACT-CHECK RESULT (already done): these statements in the text are wrong. Write the corrected version in your notes and do not mention that anything was corrected:\n" +
            fixes.joinToString("\n") { "- Wrong: ${it.wrong}\n  Correct: ${it.right}" }
    }

    fun systemPrompt(
        kind: FollowUpKind,
        context: Context,
        boardLine: String,
        materials: String?,
        fixes: List<Fix> = emptyList(),
        originalWords: Int = 0,
        links: List<String> = emptyList(),
    ): String = buildString {
        // Order matters: role, board line, materials, note context, fact-check, task, then output
        // rules and the maths rule last.
        append(ROLE)
        append(boardLine)
        if (!materials.isNullOrBlank()) {
            append("\n\n").append(materials)
        }
        val about = contextBlock(context)
        if (about.isNotEmpty()) {
            append("\n\n").append(about)
        }
        append("\n\n").append(factCheckBlock(fixes))
        append("\n\n").append(task(kind, originalWords))
        append("\n\n").append(outputRules(kind, links))
        append("\n")
            .append("Write any maths in plain text with Unicode symbols (for example × · ÷ ² ³ √ π θ ≤ ≥ ≠ → ∞), never in LaTeX or TeX markup: no \$…\$, \\(…\\), \\frac, \\cdot, \\theta or similar.")
    }

    /** The note's title and section, or nothing when neither is known. */
    private fun contextBlock(c: Context): String {
        val lines = mutableListOf<String>()
        if (c.title.isNotBlank()) lines += "Note title: ${c.title.trim()}"
        c.heading?.takeIf { it.isNotBlank() }?.let { lines += "Section: ${it.trim()}" }
        return if (lines.isEmpty()) "" else "ABOUT THE NOTE:\n" + lines.joinToString("\n")
    }

    /** Where the text being edited comes from: the note's title and the heading it sits under. */
    data class Context(
        val title: String,
        val heading: String? = null,
    )

    fun userMessage(kind: FollowUpKind, text: String): String = when (kind) {
        FollowUpKind.EXPAND -> "Expand this part of my notes:\n\n$text"
        FollowUpKind.SIMPLIFY -> "Simplify this part of my notes:\n\n$text"
        else -> "Summarise these notes:\n\n$text"
    }

    private val FENCE = Regex("""^\s*```.*$""")

    private val CORRECTIONS_MARK = Regex(
        """^[\s#*_>-]*(?:corrections?|fact[- ]?checks?|fixes|errors? (?:fixed|corrected))[\s*_]*(?::[\s*_]*(.*))?$""",
        RegexOption.IGNORE_CASE,
    )

    private val LABEL = Regex(
        """^[\s#*_]*(?:expanded|simplified|simpler|summary|summarised|summarized|rewritten|improved|revised|corrected|updated)(?:\s+(?:notes?|version|text|part|summary))?[\s*_]*:?[\s*_]*$""",
        RegexOption.IGNORE_CASE,
    )

    private val SIGN_OFF = Regex("""^(?:let me know|i hope|hope this|feel free|good luck)\b.*$""", RegexOption.IGNORE_CASE)

    private val NONE = Regex(
        """^(?:none|n/?a|nothing|no (?:factual )?(?:errors?|corrections?|changes?|mistakes?)\b.*|all (?:the )?(?:facts|statements) (?:are |were )?correct.*)\.?$""",
        RegexOption.IGNORE_CASE,
    )

    private val ITEM_PREFIX = Regex("""^\s*(?:[-*•+◦]|\d+[.)])\s+""")

    private val SENTENCE_END = Regex("""[.!?](?=\s)""")

    /** Characters a finished line may end with. */
    private const val FINISHED = ".!?)]\"”’*"

    /**
     * Splits the model's reply into the note and an optional corrections block, which may come before or after
     * the note. Code fences, lead-ins, labels and sign-offs are dropped.
     */
    fun parse(raw: String, budget: Int? = null): Reply {
        // Code fence lines are dropped.
        val lines = raw.replace("\r\n", "\n").split('\n').filterNot { FENCE.matches(it) }
        // The last line that marks a corrections block.
        val mark = lines.indexOfLast { CORRECTIONS_MARK.matches(it.trim()) }
        val correctionLines: List<String>
        val noteLines: List<String>
        if (mark < 0) {
            correctionLines = emptyList()
            noteLines = lines
        } else {
            // Text after "Corrections:" on the same line becomes the first item. It may be empty,
            // and empty items are filtered out below.
            val inline = CORRECTIONS_MARK.matchEntire(lines[mark].trim())?.groupValues?.get(1).orEmpty()
            val before = lines.subList(0, mark)
            val after = lines.subList(mark + 1, lines.size)
            if (before.all { it.isBlank() }) {
                val items = mutableListOf(inline)  // the block is at the front, the note follows
                var k = 0
                while (k < after.size) {
                    val t = after[k].trim()
                    // The block ends at the first non-blank line that is neither a list item nor a
                    // "none" reply, or at a blank line after its first item, and the note starts
                    // there.
                    if (t.isNotEmpty() && !ITEM_PREFIX.containsMatchIn(t) && !NONE.matches(t)) break
                    if (t.isEmpty() && items.any { it.isNotEmpty() }) break
                    items += t
                    k++
                }
                correctionLines = items
                noteLines = after.subList(k, after.size)
            } else {                               // the note comes first and the block closes it
                noteLines = before
                // Every line after the marker is taken as a correction, list item or not.
                correctionLines = listOf(inline) + after
            }
        }
        val corrections = correctionLines
            .map { ITEM_PREFIX.replace(it, "").trim().removeSurrounding("**").trim() }
            .filter { it.isNotEmpty() && !NONE.matches(it) && !SIGN_OFF.matches(it) }
            .filterNot { it.contains("what the note said", ignoreCase = true) }
            .distinct()
        var note = cleanNote(noteLines)
        // A reply this close to its budget may have been cut off mid-sentence.
        if (budget != null && raw.length >= budget * 2.8) note = trimUnfinished(note)
        // ask() replaces checked with the fact-check's own result.
        return Reply(note, corrections, mark >= 0)
    }

    /** Drops the lead-in, label and sign-off lines the model adds around the notes. */
    private fun cleanNote(lines: List<String>): String {
        val kept = lines.toMutableList()
        dropBlankEnds(kept)
        // Two passes handle a lead-in followed by a label.
        repeat(2) {     // a label can follow a lead-in such as "Here is the simplified version:"
            val first = kept.firstOrNull()?.trim()
            if (first != null && (CHATTY_OPENER.matches(first) || HERE_IS.matches(first) || LABEL.matches(first))) {
                kept.removeAt(0)
                dropBlankEnds(kept)
            }
        }
        while (kept.isNotEmpty() && SIGN_OFF.matches(kept.last().trim())) {
            kept.removeAt(kept.lastIndex)
            dropBlankEnds(kept)
        }
        return kept.joinToString("\n").trim()
    }

    private fun dropBlankEnds(kept: MutableList<String>) {
        while (kept.isNotEmpty() && kept.first().isBlank()) kept.removeAt(0)
        while (kept.isNotEmpty() && kept.last().isBlank()) kept.removeAt(kept.lastIndex)
    }

    /** Cuts a note that stopped mid-sentence back to its last finished sentence, and drops trailing lines ending in ":". */
    fun trimUnfinished(note: String): String {
        val lines = note.trimEnd().split('\n').toMutableList()
        while (lines.isNotEmpty()) {
            val last = lines.last().trimEnd()
            if (last.isBlank()) { lines.removeAt(lines.lastIndex); continue }
            // '*' is included so a line ending in bold text counts as finished.
            if (last.last() in FINISHED) break
            val cut = SENTENCE_END.findAll(last).lastOrNull()?.range?.last
            // The line is cut at its last sentence end only when at least three words remain
            // without the list mark. Otherwise the whole line is dropped and the one above is
            // tried.
            if (cut != null && words(last.substring(0, cut + 1).replace(ITEM_PREFIX, "")) >= 3) {
                lines[lines.lastIndex] = last.substring(0, cut + 1)
                break
            }
            lines.removeAt(lines.lastIndex)
        }
        // A trailing line ending in ":" introduces content that was cut off, so it goes too.
        while (lines.isNotEmpty() && (lines.last().isBlank() || lines.last().trimEnd().endsWith(":"))) {
            lines.removeAt(lines.lastIndex)
        }
        return lines.joinToString("\n").trimEnd()
    }

    /** Fewest words an expanded answer of a [w]-word part may have. */
    fun minExpanded(w: Int): Int = maxOf(ceil(w * 1.15).toInt(), w + 5)

    /** Most words any answer of a [w]-word part may have. */
    fun maxRewrite(w: Int): Int = maxOf(w * 6, w + 400)

    /** What is wrong with an answer, as a note to add to the retry request, or null when it passes. */
    fun problem(kind: FollowUpKind, original: String, note: String): String? {
        if (note.isBlank()) return "\n\nYour previous answer was empty. Reply with the rewritten notes."
        // A link counts as kept only if its exact text appears somewhere in the note.
        val missing = WikiLinkParser.regex.findAll(original).map { it.value }
            .distinct().filter { it !in note }.toList()
        if (missing.isNotEmpty()) {
            return "\n\nKeep these links exactly as written: ${missing.joinToString(", ")}."
        }
        val w0 = words(original)
        val w1 = words(note)
        return when (kind) {
            FollowUpKind.EXPAND -> when {
                w1 < minExpanded(w0) ->
                    "\n\nYour previous answer was too short ($w1 words). Write about ${targetWords(kind, w0)} words: explain each term and symbol, add the missing steps and a short example, and keep every point above."
                verbatimShare(original, note) > 0.5 ->
                    "\n\nYour previous answer copied the original sentences word for word. Rewrite each one in clearer words, and add the missing explanations."
                w1 > maxRewrite(w0) -> "\n\nYour previous answer went far beyond this part. Rewrite only the text above."
                else -> null
            }
            FollowUpKind.SIMPLIFY -> when {
                // Integer division: 100 words fails below 60.
                w1 < w0 * 3 / 5 -> "\n\nYour previous answer left things out. Keep every fact and equation from the text above, just in simpler words."
                verbatimShare(original, note) > 0.5 ->
                    "\n\nYour previous answer copied the original sentences. Rewrite each one in simpler, shorter words and explain the technical terms in brackets."
                w1 > maxRewrite(w0) -> "\n\nYour previous answer went far beyond this part. Rewrite only the text above."
                else -> null
            }
            FollowUpKind.SUMMARISE -> when {
                // Only notes of 60 words or more are held to this, so 100 words fails above 60.
                w0 >= 60 && w1 > w0 * 3 / 5 ->
                    "\n\nYour previous answer was not much shorter than the notes. Write at most ${bulletCount(w0)} bullets of at most 15 words each."
                w0 >= 40 && verbatimShare(original, note) > 0.5 ->
                    "\n\nYour previous answer copied sentences from the notes. Say each point in a few words of your own."
                else -> null
            }
            FollowUpKind.FLASHCARDS -> null
        }
    }

    /** Whether an answer is good enough to fall back on: it keeps every link and stays within the length bounds for its kind. */
    fun usable(kind: FollowUpKind, original: String, note: String): Boolean {
        if (note.isBlank() || WikiLinkParser.regex.findAll(original).map { it.value }.any { it !in note }) return false
        val w0 = words(original)
        val w1 = words(note)
        return when (kind) {
            FollowUpKind.EXPAND -> w1 > w0 && w1 <= maxRewrite(w0)
            FollowUpKind.SIMPLIFY -> w1 >= w0 / 2 && w1 <= maxRewrite(w0) && verbatimShare(original, note) <= 0.5
            // A fallback summary may be longer than a passing one: up to 75 words for 100.
            FollowUpKind.SUMMARISE -> w0 < 60 || w1 <= w0 * 3 / 4
            FollowUpKind.FLASHCARDS -> true
        }
    }

    /**
     * Runs the whole flow for one part: fact-checks the statements, asks the model (with one corrective retry),
     * picks the result to keep and checks the statements it added.
     */
    suspend fun ask(
        kind: FollowUpKind,
        original: String,
        context: Context,
        boardLine: String,
        materials: String?,
        call: suspend (String, String, Int) -> Result<String>,
    ): Outcome {
        val check = factCheck(original, context, boardLine, call)
        val links = WikiLinkParser.regex.findAll(original).map { it.value }.distinct().toList()
        val system = systemPrompt(kind, context, boardLine, materials, check.fixes, words(original), links)
        val message = userMessage(kind, original)
        val budget = budget(kind, original)
        val first = call(message, system, budget).fold(
            onSuccess = { parse(it, budget) },
            onFailure = { return Outcome.Failed(it.message ?: "The assistant failed to respond. Try again.") },
        )
        // An answer with a problem is asked for again once, with the problem added to the request.
        val reply = if (problem(kind, original, first.note) == null) first else {
            // The problem note is appended to the same user message, and the system prompt and
            // budget stay the same.
            val second = call(message + problem(kind, original, first.note), system, budget)
                .getOrNull()?.let { parse(it, budget) }
            if (second != null && problem(kind, original, second.note) == null) {
                second
            } else {
                // Neither answer passed: fall back to a usable one, the longest for an expansion, the shortest for a summary.
                val candidates = listOf(second, first).filterNotNull().filter { usable(kind, original, it.note) }
                when (kind) {
                    FollowUpKind.EXPAND -> candidates.maxByOrNull { words(it.note) }
                    FollowUpKind.SUMMARISE -> candidates.minByOrNull { words(it.note) }
                    else -> candidates.firstOrNull()
                }
            }
        } ?: return Outcome.Kept
        // Added statements are checked before new links are removed. The corrections shown are the
        // fact-check's fixes, not those parsed from the reply.
        val checked = checkAdded(original, reply.note, context, boardLine, call)
        return Outcome.Done(
            reply.copy(
                note = withoutNewLinks(original, checked),
                corrections = check.fixes.map { it.text },
                checked = check.understood,
            ),
        )
    }

    /** Replaces links the model added with their visible text, existing links are left alone. */
    fun withoutNewLinks(original: String, note: String): String {
        val kept = WikiLinkParser.regex.findAll(original).map { it.value }.toSet()
        return note.replace(WikiLinkParser.regex) { m -> if (m.value in kept) m.value else m.groupValues[1].trim() }
    }

    /** Flattens a summary to one "- " point per line, dropping headings and nested list marks. */
    fun asBullets(note: String): String {
        val lines = note.split('\n').map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
            .map { line -> var t = line; while (ITEM_PREFIX.containsMatchIn(t)) t = t.replace(ITEM_PREFIX, "").trim(); t }
            .filter { it.isNotEmpty() }
        return lines.joinToString("\n") { "- $it" }
    }

    /**
     * Index just past the summary block at the top of a note: the "Summary" line, its bullets and at most two
     * newlines after them. Returns -1 when the note does not begin with a summary block.
     */
    fun summaryBlockEnd(text: String): Int {
        val firstEnd = text.indexOf('\n')
        // The heading line needs a newline after it, so a note that is only "Summary" returns -1.
        if (firstEnd < 0 || text.substring(0, firstEnd).trim() != SUMMARY_HEADING) return -1
        var end = -1
        var pos = firstEnd + 1
        while (pos < text.length) {
            val nl = text.indexOf('\n', pos).let { if (it < 0) text.length else it }
            val line = text.substring(pos, nl)
            // Bullets must start exactly with "• " or "    ◦ " at the start of the line, or the
            // block ends there.
            if (!line.startsWith("• ") && !line.startsWith("    ◦ ")) break
            end = nl
            pos = nl + 1
        }
        if (end < 0) return -1
        var cut = end
        var breaks = 0
        // For "Summary\n• a\n\n\nBody", two newlines are consumed and "\nBody" remains.
        while (cut < text.length && text[cut] == '\n' && breaks < 2) {  // at most two newlines after the bullets
            cut++; breaks++
        }
        return cut
    }

    fun headline(kind: FollowUpKind, changed: Int, total: Int, summaryAdded: Boolean): String = when {
        kind == FollowUpKind.SUMMARISE && summaryAdded -> "Summary added at the top of the note."
        kind == FollowUpKind.SUMMARISE && changed > 0 -> "Highlighted text summarised."
        // A summary with no change and no summary added also ends up here.
        changed == 0 -> "Nothing changed: the AI's answers didn't pass the checks, so your text was kept."
        else -> {
            val verb = if (kind == FollowUpKind.EXPAND) "Expanded" else "Simplified"
            val kept = total - changed
            // A single part gets the short message, whatever the counts.
            if (total == 1) "$verb the text."
            else if (kept == 0) "$verb all $total parts of the note."
            else "$verb $changed of $total parts; ${if (kept == 1) "1 was" else "$kept were"} kept as written."
        }
    }

}
