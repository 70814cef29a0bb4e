package com.tordetia.app.util

/**
 * Pure, side-effect-free helpers for the on-device "memory" (offline RAG) feature. Everything here is
 * plain string / list manipulation, so it is unit testable on the JVM.
 *
 * Chunk a document, score chunks against a selection, and assemble the few best as a context block
 * for the model.
 */
object MemoryText {

    /** A contiguous span of a document, optionally preceded by the heading it followed. */
    data class Chunk(val title: String, val text: String)

    /** Structured notes extracted from a document by the digest step. */
    data class Digest(
        val title: String = "",
        val summary: String = "",
        val keyTerms: String = "",
        val facts: String = "",
    )

    // Target chunk size. A single paragraph larger than this is split on sentences.
    private const val MAX_CHUNK_CHARS = 1400

    /** Cap on how much retrieved context we inject into one prompt, so long files can't overflow. */
    const val MAX_CONTEXT_CHARS = 1800

    // Short line (at most 81 characters) that does not end with a period, treated as a section heading.
    private val HEADING_LIKE = Regex("^.{0,80}[^.]$")

    /**
     * Split a document into paragraph-aware chunks. Splits on blank lines, attaches the preceding
     * heading to each chunk, and falls back to sentence-boundary splitting for oversized paragraphs.
     */
    fun chunkText(text: String, maxChars: Int = MAX_CHUNK_CHARS): List<Chunk> {
        if (text.isBlank()) return emptyList()
        // CRLF is normalised first so the blank-line split also works on Windows text. A separator
        // line may contain spaces or tabs.
        val paragraphs = text.replace("\r\n", "\n")
            .split(Regex("\\n\\s*\\n"))
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        if (paragraphs.isEmpty()) return emptyList()

        val chunks = mutableListOf<Chunk>()
        var pendingHeading: String? = null
        for ((idx, para) in paragraphs.withIndex()) {
            val oneLine = para.split("\n").map { it.trim() }.filter { it.isNotEmpty() }
            // A heading is a paragraph with a single non-empty line of at most 80 characters that
            // does not end in . ! ? or :.
            val isHeading = oneLine.size == 1 && para.length <= 80 &&
                !para.endsWith(".") && !para.endsWith("!") && !para.endsWith("?") && !para.endsWith(":")
            // A heading-only paragraph becomes the title of the paragraph that follows it —
            // unless it is the very last paragraph, in which case emit it as a standalone chunk
            // rather than silently dropping it.
            if (isHeading && idx != paragraphs.lastIndex) {
                pendingHeading = para
                continue
            }
            // Title priority is the pending heading, then a heading-like first line of a
            // multi-line paragraph, then the first 60 characters of the first line.
            val title = pendingHeading?.take(120)
                ?: oneLine.firstOrNull()?.takeIf { oneLine.size > 1 && it.length <= 120 && it.matches(HEADING_LIKE) }
                ?: oneLine.firstOrNull()?.take(60)
                ?: ""
            // A heading titles only the next paragraph. Two headings in a row keep only the
            // second.
            pendingHeading = null

            if (para.length <= maxChars) {
                chunks.add(Chunk(title, para))
            } else {
                var buf = StringBuilder()
                // The split keeps the punctuation on each sentence. A single sentence longer than
                // maxChars still becomes one chunk, because an empty buffer is never flushed.
                for (sentence in para.split(Regex("(?<=[.!?])\\s+"))) {
                    if (buf.isNotEmpty() && buf.length + sentence.length > maxChars) {
                        chunks.add(Chunk(title, buf.toString().trim()))
                        buf = StringBuilder()
                    }
                    if (buf.isNotEmpty()) buf.append(' ')
                    buf.append(sentence)
                }
                if (buf.isNotBlank()) chunks.add(Chunk(title, buf.toString().trim()))
            }
        }
        return chunks
    }

    // Common words that carry no retrieval signal.
    private val STOPWORDS = setOf(
        "the", "and", "for", "with", "that", "this", "from", "have", "they", "you", "are", "was",
        "were", "would", "could", "should", "about", "there", "their", "then", "than", "what",
        "when", "where", "which", "while", "will", "your", "into", "over", "after", "because",
        "between", "both", "each", "other", "some", "such", "these", "those", "through", "under",
        "using", "upon", "very", "just", "also", "can", "one", "two", "not", "but", "all", "how"
    )

    /**
     * Non-ASCII letters act as separators. Tokens under 3 characters and stopwords are dropped.
     * The result is a set, so repeats count once.
     */
    private fun terms(text: String): Set<String> = text.lowercase()
        .split(Regex("[^a-z0-9]+"))
        .filter { it.length >= 3 && it !in STOPWORDS }
        .toSet()

    /**
     * Keyword-overlap retrieval score between a chunk and the selected fragment. A match in the
     * chunk's heading counts double a match in its body, so on-topic sections rank higher.
     */
    fun scoreFragment(chunkText: String, title: String, fragment: String): Int {
        val ft = terms(fragment)
        if (ft.isEmpty()) return 0
        val body = terms(chunkText)
        val t = terms(title)
        var score = 0
        // Each distinct fragment term adds at most 3. For example, "photosynthesis light" against
        // title "Photosynthesis" with both words in the body scores 2+1+1 = 4.
        for (term in ft) {
            if (term in t) score += 2
            if (term in body) score += 1
        }
        return score
    }

    /**
     * Assemble the best-matching chunks into a labelled context block, trimmed to [maxChars]. Returns
     * null when nothing relevant matched. The block opens with a grounding instruction.
     */
    fun buildContextBlock(
        matched: List<Pair<Chunk, Int>>,
        maxChars: Int = MAX_CONTEXT_CHARS,
    ): String? {
        // This keeps the first three positive scores in the order given and does no sorting, so
        // the caller's order decides.
        val scored = matched.filter { it.second > 0 }.take(3)
        if (scored.isEmpty()) return null
        val sb = StringBuilder()
        sb.append("YOUR MATERIALS (from the student's own uploaded files; use them ONLY where they cover the fragment, and never add anything they don't contain):")
        // The header counts toward maxChars.
        var used = sb.length
        for ((chunk, _) in scored) {
            // Each line is at most 400 characters plus the title plus 5 characters for the bullet
            // and colon.
            val entry = chunk.text.take(400) // caps each chunk's share of the budget
            val line = "\n- ${chunk.title.ifBlank { "Excerpt" }}: $entry"
            // This stops at the first entry that does not fit, even if a later, shorter one would.
            if (used + line.length > maxChars) break
            sb.append(line)
            used += line.length
        }
        return if (sb.isBlank()) null else sb.toString()
    }

    /** Parse the structured `TITLE / SUMMARY / TERMS / FACTS:` digest shape. Fields are optional. */
    fun parseDigest(output: String): Digest {
        val text = output.trim()
        if (text.isEmpty()) return Digest()
        val lines = text.split("\n").map { it.trim() }

        fun field(label: String): String =
            lines.firstOrNull { it.startsWith("$label:") }?.substringAfter("$label:")?.trim().orEmpty()

        val title = field("TITLE")
        val summary = field("SUMMARY")
        val terms = field("TERMS")
        // This matches a bare "FACTS:" line, case-insensitively.
        val factsStart = lines.indexOfFirst { it.trim().equals("FACTS:", ignoreCase = true) }
        // The bullets run until the first line not starting with "-". For example, "FACTS:", "-
        // a", "- b", "Note" gives "a | b". A trailing bare label gives "".
        val facts = if (factsStart in 0 until lines.lastIndex) {
            lines.drop(factsStart + 1)
                .takeWhile { it.startsWith("-") }
                .map { it.removePrefix("-").trim() }
                .filter { it.isNotEmpty() }
                .joinToString(" | ")
        } else if (factsStart < 0) {
            // Facts given inline on the same line as the label: FACTS: - a
            lines.firstOrNull { it.startsWith("FACTS:") }
                ?.substringAfter("FACTS:")
                ?.trim()
                ?.removePrefix("-")
                ?.trim()
                .orEmpty()
        } else ""

        return Digest(
            title = title.take(120),
            summary = summary,
            keyTerms = terms,
            facts = facts,
        )
    }
}
