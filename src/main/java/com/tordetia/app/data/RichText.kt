package com.tordetia.app.data

/**
 * Pure rich-text model: text is stored as an ordered list of [TextSpan] runs
 * whose joined text is the plain body.
 */
object RichText {

    // ---- normalization ------------------------------------------------------

    /** A span's style minus its text — used to compare runs for merging. */
    fun styleOf(span: TextSpan): TextSpan = span.copy(text = "")

    /**
     * Canonicalise a span list: drop empty runs and merge adjacent runs with the
     * same style.
     */
    fun normalize(spans: List<TextSpan>): List<TextSpan> {
        // Invariant of the result: no empty runs, and no two neighbours with equal style. An
        // all-empty input yields an empty list.
        val out = ArrayList<TextSpan>()
        for (s in spans) {
            if (s.text.isEmpty()) continue
            val last = out.lastOrNull()
            if (last != null && styleOf(last) == styleOf(s)) {
                out[out.lastIndex] = last.copy(text = last.text + s.text)
            } else out.add(s)
        }
        return out
    }

    // ---- lookup & mutation helpers -----------------------------------------

    /**
     * Style of the character before flat [offset] (its containing span with the
     * text field cleared). At the start (offset <= 0) this is the style of the
     * first visible run.
     */
    fun styleAt(spans: List<TextSpan>, offset: Int): TextSpan {
        val real = spans.filter { it.text.isNotEmpty() }
        // With no visible text, the first (empty) run still supplies a style, so an emptied
        // document keeps its formatting. With no runs at all, a default TextSpan is used.
        if (real.isEmpty()) return spans.firstOrNull()?.let { styleOf(it) } ?: TextSpan("")
        // This looks at the character before offset. For runs "ab"(bold) and "cd"(plain), offset 2
        // gives target 1, which is bold.
        val target = if (offset <= 0) 0 else (offset - 1)
        var pos = 0
        for (s in real) {
            if (target < pos + s.text.length) return styleOf(s)
            pos += s.text.length
        }
        // Offsets past the end take the last run's style.
        return styleOf(real.last())
    }

    /**
     * Split [spans] at flat offsets [start]..[end] into (before, middle, after),
     * preserving each run's style. Empty slices are dropped.
     */
    private fun split(
        spans: List<TextSpan>,
        start: Int,
        end: Int,
    ): Triple<List<TextSpan>, List<TextSpan>, List<TextSpan>> {
        val before = ArrayList<TextSpan>(); val middle = ArrayList<TextSpan>(); val after = ArrayList<TextSpan>()
        var pos = 0
        for (s in spans) {
            val a = pos; val b = pos + s.text.length; pos = b
            if (s.text.isEmpty()) continue
            // Clamping makes each run contribute only its overlap. For a run at 3 of length 4 with
            // a range of 5..10, cutA is 2 and cutB is 4, so only "its" last two characters go to
            // the middle.
            val cutA = (start - a).coerceIn(0, s.text.length)
            val cutB = (end - a).coerceIn(0, s.text.length)
            if (cutA > 0) before += s.copy(text = s.text.substring(0, cutA))
            if (cutB > cutA) middle += s.copy(text = s.text.substring(cutA, cutB))
            if (cutB < s.text.length) after += s.copy(text = s.text.substring(cutB))
        }
        return Triple(before, middle, after)
    }

    /**
     * Replace the flat range [start, end) with [text] styled by [style]
     * (or, without one, by the style of the replaced or preceding text).
     * The resulting span list is normalised.
     */
    fun replaceRange(
        spans: List<TextSpan>,
        start: Int,
        end: Int,
        text: String,
        style: TextSpan? = null,
    ): List<TextSpan> {
        val len = spans.sumOf { it.text.length }
        // Clamping e to at least s turns a reversed or out-of-range request into an insertion at
        // s.
        val s = start.coerceIn(0, len); val e = end.coerceIn(s, len)
        val insertStyle = when {
            style != null -> styleOf(style)
            // s + 1 selects the first replaced character's style, not the style of the text before
            // the range.
            e > s -> styleAt(spans, s + 1)
            else -> styleAt(spans, s)
        }
        val (before, _, after) = split(spans, s, e)
        val out = normalize(before + insertStyle.copy(text = text) + after)
        // Deleting everything still leaves one empty run, so the insert style survives for further
        // typing.
        return out.ifEmpty { listOf(insertStyle.copy(text = "")) }
    }

    /**
     * Replace the flat range [start, end) with already styled [inserted] spans,
     * placed verbatim. The result is normalised so adjacent runs that share a
     * style merge into one.
     */
    fun replaceRangeSpans(
        spans: List<TextSpan>,
        start: Int,
        end: Int,
        inserted: List<TextSpan>,
    ): List<TextSpan> {
        val len = spans.sumOf { it.text.length }
        val s = start.coerceIn(0, len); val e = end.coerceIn(s, len)
        val (before, _, after) = split(spans, s, e)
        val out = normalize(before + inserted + after)
        return out.ifEmpty { listOf(styleAt(spans, s).copy(text = "")) }
    }

    /**
     * The style that dominates the flat range [start, end) — the style covering
     * most of its characters. Falls back to the style at [start] for an empty range.
     */
    fun dominantStyle(spans: List<TextSpan>, start: Int, end: Int): TextSpan {
        if (end <= start) return styleAt(spans, start)
        val (_, middle, _) = split(spans, start, end)
        // groupBy keeps first-seen order and maxByOrNull keeps the first maximum, so on a tie the
        // earliest style in the range wins.
        val best = middle.groupBy { styleOf(it) }.maxByOrNull { (_, runs) -> runs.sumOf { it.text.length } }
        return best?.key ?: styleAt(spans, start)
    }

    /**
     * Fold a plain-text edit (the joined text of [spans] replaced with [newText])
     * into a new span list, locating the changed region with [locateEdit].
     * Inserted characters take [typingStyle], or else the style of the text they
     * join. No-op when the text is unchanged.
     */
    fun applyEdit(
        spans: List<TextSpan>,
        newText: String,
        caret: Int? = null,
        typingStyle: TextSpan? = null,
    ): List<TextSpan> {
        val old = spans.joinToString("") { it.text }
        // An unchanged text returns the same list instance.
        if (old == newText) return spans
        val (start, removedEnd, insertedEnd) = locateEdit(old, newText, caret)
        val inserted = newText.substring(start, insertedEnd)
        val style = typingStyle ?: if (removedEnd > start) styleAt(spans, start + 1) else styleAt(spans, start)
        return replaceRange(spans, start, removedEnd, inserted, style)
    }

    /** [applyEdit] without caret or typing style. */
    fun replaceText(spans: List<TextSpan>, newText: String): List<TextSpan> = applyEdit(spans, newText)

    /**
     * Locate the edit turning [old] into [new]. With a [caret], a pure insertion
     * ending at it or a pure deletion starting at it is taken as is; otherwise the
     * edit is inferred from the common prefix/suffix.
     *
     * Returns `(changeStart, oldChangeEnd, newChangeEnd)` where
     * `old[changeStart, oldChangeEnd)` was replaced with
     * `new[changeStart, newChangeEnd)`.
     */
    private fun locateEdit(old: String, new: String, caret: Int?): Triple<Int, Int, Int> {
        if (caret != null) {
            val diff = new.length - old.length
            if (diff > 0) {
                // The caret settles ambiguous repeats. For old "abc", new "abXYc" and caret 4,
                // start is 2 and the result is (2, 2, 4). Without the caret, typing "a" into "aa"
                // would be placed by prefix matching instead.
                val start = caret - diff
                if (start >= 0 && caret <= new.length &&
                    old.regionMatches(0, new, 0, start) &&
                    old.regionMatches(start, new, caret, old.length - start)
                ) return Triple(start, start, caret)               // pure insertion ends at caret
            } else if (diff < 0) {
                val del = -diff
                // For old "abcd", new "ad" and caret 1, del is 2 and the result is (1, 3, 1).
                if (caret >= 0 && caret + del <= old.length &&
                    old.regionMatches(0, new, 0, caret) &&
                    old.regionMatches(caret + del, new, caret, new.length - caret)
                ) return Triple(caret, caret + del, caret)         // pure deletion starts at caret
            }
        }
        var p = 0
        val maxP = minOf(old.length, new.length)
        while (p < maxP && old[p] == new[p]) p++
        var s = 0
        // The suffix scan is capped at what the prefix left, so the two never overlap. For "aa" to
        // "aaa": p is 2, s is 0, and the result is (2, 2, 3).
        val maxS = minOf(old.length, new.length) - p
        while (s < maxS && old[old.length - 1 - s] == new[new.length - 1 - s]) s++
        return Triple(p, old.length - s, new.length - s)
    }

    /**
     * Map an offset in [old] to the corresponding offset in [new] using the
     * edit inferred by [locateEdit] from their common prefix/suffix:
     * offsets before the edit are unchanged; offsets inside the old region
     * land at the end of the inserted region; offsets after shift by the
     * size delta.
     */
    fun mapOffset(old: String, new: String, offset: Int): Int {
        val (start, oldEnd, newEnd) = locateEdit(old, new, null)
        return when {
            offset <= start -> offset
            offset >= oldEnd -> (offset + (newEnd - oldEnd)).coerceIn(0, new.length)
            else -> newEnd
        }
    }

    /**
     * Apply [transform] to the style of every run covering flat range
     * [start, end), preserving the run's text. Normalizes afterwards.
     */
    fun restyle(
        spans: List<TextSpan>,
        start: Int,
        end: Int,
        transform: (TextSpan) -> TextSpan,
    ): List<TextSpan> {
        if (end <= start) return spans
        val (before, middle, after) = split(spans, start, end)
        // transform sees the style with its text cleared, and the original text is put back after.
        val restyled = middle.map { transform(styleOf(it)).copy(text = it.text) }
        return normalize(before + restyled + after)
    }

    /**
     * True when every run in [start, end) satisfies [predicate].
     * An empty range is false.
     */
    fun every(spans: List<TextSpan>, start: Int, end: Int, predicate: (TextSpan) -> Boolean): Boolean {
        if (end <= start) return false
        val (_, middle, _) = split(spans, start, end)
        // middle is empty when the range lies beyond the text, and that also gives false.
        return middle.isNotEmpty() && middle.all(predicate)
    }

    /**
     * Text of the paragraph(s) containing [start, end) in [text]: from the
     * start of the paragraph holding [start] to the end of the paragraph (or
     * '\n') holding [end].
     */
    fun paragraphsAround(text: String, start: Int, end: Int): String {
        val s = start.coerceIn(0, text.length); val e = end.coerceIn(s, text.length)
        // The search starts at s - 1, so a '\n' exactly at s ends the paragraph containing s
        // instead of starting a new one.
        val from = if (s == 0) 0 else text.lastIndexOf('\n', s - 1) + 1
        val to = text.indexOf('\n', e).let { if (it < 0) text.length else it }
        return text.substring(from, to)
    }

    // ---- changed-paragraph tracking -----------------------------------------

    /**
     * Offset ranges of the non-blank paragraphs of [snapshot] whose trimmed text
     * is not a paragraph of [previous].
     */
    fun changedParagraphs(
        snapshot: String,
        previous: String?,
    ): List<IntRange> {
        // Matching is by trimmed content as a set, so moved or repeated paragraphs are not
        // reported. A null previous marks every non-blank paragraph.
        val prev = previous?.split('\n')?.map { it.trim() }?.filter { it.isNotEmpty() }?.toSet() ?: emptySet()
        val out = ArrayList<IntRange>()
        var start = 0
        while (true) {
            val nl = snapshot.indexOf('\n', start)
            val end = if (nl < 0) snapshot.length else nl
            val paragraph = snapshot.substring(start, end)
            val trimmed = paragraph.trim()
            // The range covers the untrimmed paragraph and excludes its '\n'.
            if (trimmed.isNotEmpty() && trimmed !in prev) out += (start until end)
            if (nl < 0) return out
            start = nl + 1
        }
    }
}
