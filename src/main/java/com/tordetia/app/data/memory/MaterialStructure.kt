package com.tordetia.app.data.memory

/**
 * Turns extracted material into headings, reflowed text, teachable parts
 * and text chunks.
 *
 * Parts come from real structure signals (PDF outline, detected headings),
 * with a page- or size-based fallback when neither is present.
 */
object MaterialStructure {

    const val PAGES_PER_PART = 6
    const val CHARS_PER_PART = 5_000      // size of generated fallback parts
    const val MAX_PARTS = 250
    private const val MIN_OPENING = 200
    const val CHUNK_CHARS = 1_400

    private val MARKDOWN_HEADING = Regex("""^(#{1,6})\s+(.+)$""")
    private val NAMED_HEADING = Regex(
        """^(chapter|unit|topic|module|lecture|week|part|section|paper)\s+([0-9]{1,3}|[ivxlc]{1,6})\b.{0,90}$""",
        RegexOption.IGNORE_CASE
    )
    private val NUMBERED_SECTION = Regex("""^\d{1,2}\.\d{1,2}(\.\d{1,2})?\.?\s+\p{Lu}[^.!?]{2,90}$""")
    /**
     * Matches "12", "Page 3", "3 / 10" and "3 of 10".
     */
    private val PAGE_NUMBER = Regex("""^(?:page\s+)?\d{1,4}(?:\s*(?:/|of)\s*\d{1,4})?$""", RegexOption.IGNORE_CASE)
    private val LIST_START = Regex("""^(?:[•▪◦·\-–*]|\(?[a-z0-9]{1,2}[.)])\s""")

    fun headingLevel(line: String): Int {
        val t = line.trim()
        if (t.isEmpty() || t.length > 110) return 0
        MARKDOWN_HEADING.matchEntire(t)?.let { return if (it.groupValues[1].length <= 1) 1 else 2 }
        // A trailing period marks a sentence such as "Chapter 3 covers…", not a heading.
        if (NAMED_HEADING.matches(t) && !t.endsWith('.')) return 1
        if (NUMBERED_SECTION.matches(t)) return 2
        return 0
    }

    private fun headingText(line: String): String =
        MARKDOWN_HEADING.replace(line.trim()) { it.groupValues[2] }.trim().trim('*', '_').trim()

    fun detectHeadings(text: String, page: Int = 0): List<MaterialBlock> {
        val out = mutableListOf<MaterialBlock>()
        val body = StringBuilder()
        fun flush() {
            if (body.isNotBlank()) out += MaterialBlock(body.toString().trim(), 0, page)
            body.clear()
        }
        for (line in text.replace("\r\n", "\n").split('\n')) {
            val level = headingLevel(line)
            if (level > 0) {
                flush()
                out += MaterialBlock(headingText(line), level, page)
            } else {
                body.append(line).append('\n')
            }
        }
        flush()
        return out
    }

    /**
     * Joins wrapped lines. Reflow is conservative: short lines, headings and
     * list starts remain separate lines; page-number lines are dropped.
     */
    fun reflow(text: String): String {
        val lines = text.replace("\r\n", "\n").split('\n')
            .map { it.trim() }
            .filter { it.isNotEmpty() && !PAGE_NUMBER.matches(it) }
        if (lines.isEmpty()) return ""
        // Lines at least 70% as long as the longest line count as full lines that wrap. With a
        // longest line of 80, lines of 56 or more characters join the next line.
        val wide = lines.maxOf { it.length } * 0.70
        val out = StringBuilder()
        var previous: String? = null
        for (line in lines) {
            val prev = previous
            // Empty lines were filtered out above, so line.first() always has a character.
            val runsOn = prev != null &&
                prev.length >= wide &&
                headingLevel(prev) == 0 &&
                headingLevel(line) == 0 &&
                !LIST_START.containsMatchIn(line)
            if (prev != null) {
                when {
                    !runsOn -> out.append('\n')
                    // Rejoins a hyphen-split word: "exam-" then "ple" gives "example". The '-' is
                    // the last character written, so shortening by one removes it.
                    prev.length > 2 && prev.last() == '-' && prev[prev.length - 2].isLetter() &&
                        line.first().isLowerCase() ->
                        out.setLength(out.length - 1)
                    else -> out.append(' ')
                }
            }
            out.append(line)
            previous = line
        }
        return out.toString()
    }

    private fun normal(s: String): String =
        s.lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()

    /* ── part building ──────────────────────────────────────────────── */

    /**
     * Build parts from the best available structure: the PDF outline first,
     * then detected headings, and the fallback only when both give nothing.
     */
    fun parts(material: ExtractedMaterial): List<BuiltPart> {
        val fromOutline = if (material.outline.size >= 2) outlineParts(material) else emptyList()
        val built = fromOutline.ifEmpty { headingParts(material.blocks).ifEmpty { fallbackParts(material) } }
        // Empty parts are dropped, except a level-1 part directly followed by a level-2 part, so a
        // chapter heading whose text sits in its sections still frames them.
        return limit(built.filterIndexed { i, p ->
            p.chars > 0 || (p.level == 1 && built.getOrNull(i + 1)?.level == 2)
        })
    }

    /** Build parts from the PDF outline/bookmarks. */
    private fun outlineParts(material: ExtractedMaterial): List<BuiltPart> {
        var entries = material.outline.filter { it.page >= 1 && it.title.isNotBlank() }
        // A single top-level root with children: drop the root and move its
        // children up one level.
        if (entries.count { it.level == 1 } == 1 && entries.any { it.level >= 2 }) {
            // Levels [1, 2, 2, 3] become [1, 1, 2].
            entries = entries.filter { it.level >= 2 }.map { it.copy(level = it.level - 1) }
        }
        // Entries deeper than level 2 are dropped, so their pages fall to the preceding level-1 or
        // level-2 entry.
        entries = entries.filter { it.level <= 2 }.sortedBy { it.page }
        if (entries.size < 2) return emptyList()
        val blocks = material.blocks.filter { it.page > 0 }
        val pages = blocks.groupBy { it.page }
        val maxPage = maxOf(material.pageCount, pages.keys.maxOrNull() ?: 0)

        // For page p, the owner is the last entry (by page) starting at or before p.
        val owner = IntArray(maxPage + 1) { -1 }
        // Entries are sorted by page, so when several start on the same page the last one owns it
        // and the earlier ones get no pages and an empty body.
        for (p in 1..maxPage) owner[p] = entries.indexOfLast { it.page <= p }
        val out = mutableListOf<BuiltPart>()

        // Pages before the first entry are gathered here. If their text is under MIN_OPENING
        // characters, they appear in no part at all.
        val front = (1..maxPage).filter { owner[it] == -1 }.flatMap { pages[it].orEmpty() }
            .filter { it.heading == 0 }
        if (front.sumOf { it.text.length } >= MIN_OPENING) {
            out += BuiltPart("Front pages", 1, 1, entries.first().page - 1, front)
        }

        entries.forEachIndexed { index, e ->
            val owned = (1..maxPage).filter { owner[it] == index }
            val body = owned.flatMap { pages[it].orEmpty() }
                .filter { it.text.isNotBlank() }
                .map { if (it.heading > 0) it.copy(heading = 0) else it }
            out += BuiltPart(
                title = e.title.trim(),
                level = e.level.coerceIn(1, 2),
                pageStart = e.page,
                pageEnd = owned.maxOrNull() ?: e.page,
                body = body
            )
        }
        return out
    }

    /** Build nested parts from detected heading blocks. */
    private fun headingParts(blocks: List<MaterialBlock>): List<BuiltPart> {
        val seen = HashSet<String>()
        // Repeated headings (same text after lowercasing and collapsing punctuation) count only
        // once; later repeats are removed from the blocks, not kept as body text.
        val marked = blocks.filter { it.heading == 0 || seen.add(normal(it.text)) }
        if (marked.count { it.heading > 0 } < 2) return emptyList()

        val out = mutableListOf<BuiltPart>()
        var title: String? = null
        var level = 1
        var startPage = 0
        var body = mutableListOf<MaterialBlock>()
        val opening = mutableListOf<MaterialBlock>()

        fun flush() {
            val t = title ?: return
            out += BuiltPart(t, level, startPage, body.maxOfOrNull { it.page }.let { if (it == null || it <= 0) startPage else it }, body)
        }

        for (b in marked) {
            if (b.heading > 0) {
                flush()
                title = b.text.take(140)
                level = b.heading.coerceIn(1, 2)
                startPage = b.page
                body = mutableListOf()
            } else if (title == null) {
                opening += b
            } else {
                body += b
            }
        }
        flush()

        if (opening.sumOf { it.text.length } >= MIN_OPENING) {
            out.add(
                0,
                BuiltPart(
                    "Opening pages", 1,
                    opening.map { it.page }.filter { it > 0 }.minOrNull() ?: 0,
                    opening.map { it.page }.filter { it > 0 }.maxOrNull() ?: 0,
                    opening
                )
            )
        } else if (opening.isNotEmpty() && out.isNotEmpty()) {
            // A short opening is not its own part; it is prepended to the first part.
            out[0] = out[0].copy(body = opening + out[0].body)
        }
        // Without any top-level part, present all parts as top-level.
        if (out.isNotEmpty() && out.none { it.level == 1 }) {
            return out.map { it.copy(level = 1) }
        }
        return out
    }

    /**
     * Fallback without chapter structure: paged blocks are grouped into
     * PAGES_PER_PART-page sections; unpaged text is cut into generated
     * "Part N" sections of about CHARS_PER_PART characters.
     */
    private fun fallbackParts(material: ExtractedMaterial): List<BuiltPart> {
        val body = material.blocks.filter { it.text.isNotBlank() }
        if (body.isEmpty()) return emptyList()
        val paged = body.any { it.page > 0 }
        if (paged) {
            // Pages 1–6 form group 0 and pages 7–12 group 1. Unpaged blocks (page 0) also land in
            // group 0.
            return body.groupBy { (it.page - 1).coerceAtLeast(0) / PAGES_PER_PART }
                .toSortedMap()
                .map { (_, blocks) ->
                    val a = blocks.minOf { it.page }
                    val b = blocks.maxOf { it.page }
                    BuiltPart(if (a == b) "Page $a" else "Pages $a–$b", 1, a, b, blocks)
                }
        }
        val text = body.joinToString("\n\n") { it.text }
        val out = mutableListOf<BuiltPart>()
        var start = 0
        while (start < text.length) {
            var end = minOf(start + CHARS_PER_PART, text.length)
            if (end < text.length) {
                // Prefer ending at a paragraph or line break that is at least
                // half a part in.
                end = text.lastIndexOf("\n\n", end).takeIf { it > start + CHARS_PER_PART / 2 }
                    ?: text.lastIndexOf('\n', end).takeIf { it > start + CHARS_PER_PART / 2 }
                    ?: end
            }
            val slice = text.substring(start, end).trim()
            if (slice.isNotEmpty()) {
                // Numbering uses out.size, so skipped blank slices leave no gaps.
                val title = "Part ${out.size + 1}: ${slice.lineSequence().first().trim().take(60)}"
                out += BuiltPart(title, 1, 0, 0, listOf(MaterialBlock(slice)))
            }
            start = end
        }
        return out
    }

    /**
     * If there are more than MAX_PARTS parts and some are nested, child parts
     * are folded into the preceding top-level part. Otherwise at most 500
     * parts are kept.
     */
    private fun limit(parts: List<BuiltPart>): List<BuiltPart> {
        if (parts.size <= MAX_PARTS) return parts.take(500)
        if (parts.any { it.level == 2 }) {
            val out = mutableListOf<BuiltPart>()
            for (p in parts) {
                // A leading level-2 part becomes top-level, so later children always have a parent
                // to fold into.
                if (p.level == 1 || out.isEmpty()) out += p.copy(level = 1)
                else {
                    val last = out.removeAt(out.lastIndex)
                    out += last.copy(pageEnd = maxOf(last.pageEnd, p.pageEnd), body = last.body + p.body)
                }
            }
            return out
        }
        return parts.take(500)
    }

    /* ── chunks ─────────────────────────────────────────────────────── */

    /**
     * Split each block into chunks of at most maxChars: lines are packed
     * together, long lines split at sentence ends, and overlong pieces are cut.
     */
    fun chunks(body: List<MaterialBlock>, maxChars: Int = CHUNK_CHARS): List<MaterialBlock> {
        val out = mutableListOf<MaterialBlock>()
        for (block in body) {
            val sb = StringBuilder()
            fun flush() {
                if (sb.isNotBlank()) out += MaterialBlock(sb.toString().trim(), 0, block.page)
                sb.clear()
            }
            for (line in block.text.split('\n')) {
                // Lines are packed as they are; a line longer than maxChars is
                // split at sentence ends.
                val pieces = if (line.length <= maxChars) listOf(line) else line.split(Regex("""(?<=[.!?])\s+"""))
                for (piece in pieces) {
                    // The +1 counts the '\n' that joins the piece to the chunk.
                    if (sb.isNotEmpty() && sb.length + piece.length + 1 > maxChars) flush()
                    if (piece.length > maxChars) {
                        // An oversized piece only arrives here after the chunk was flushed, so
                        // chunk order follows the text. Its cuts are emitted directly and never
                        // packed with other lines.
                        piece.chunked(maxChars).forEach {
                            out += MaterialBlock(it.trim(), 0, block.page)
                        }
                    } else {
                        if (sb.isNotEmpty()) sb.append('\n')
                        sb.append(piece)
                    }
                }
            }
            flush()
        }
        return out.filter { it.text.isNotBlank() }
    }
}
