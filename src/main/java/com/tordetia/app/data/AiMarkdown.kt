package com.tordetia.app.data

/**
 * Converts the assistant's explanation — Markdown from the model — into simple,
 * readable note text plus the styled [TextSpan]s that make it *render* like
 * Markdown inside the spans-based rich text.
 *
 * Supported: `**bold**` / `__bold__`, `*italic*` / `_italic_`, code spans (unwrapped), ATX
 * headings (`#` – `######`, rendered bold — the span model has no real heading
 * styles), and bullet lists (`-` / `*` / `+` / `•` markers, with two-space nesting).
 * Code fences and horizontal rules are dropped; other lines are kept as text.
 */
object AiMarkdown {
    /** One output line: a structural [prefix] ("", "• " or "    ◦ "), its inline text, and a block style. */
    private data class Line(
        val prefix: String,
        val text: String,
        val bold: Boolean,
    )

    private val HEADING = Regex("^#{1,6}\\s+(.*)$")
    private val BULLET = Regex("^(\\s*)[-*+•]\\s+(.*)$")
    private val RULE = Regex("^\\s*([-*_])(\\s*\\1){2,}\\s*$")
    private val FENCE = Regex("^\\s*```.*$")

    // Priority-ordered: `**bold**`/`__bold__` before `*italic*`/`_italic_`; code spans literal.
    // `_` closers get flanking conditions so identifiers like `variable_name` survive.
    private val INLINE =
        Regex(
            "\\*\\*(?=\\S)(.+?)(?<=\\S)\\*\\*|__(?=\\S)(.+?)(?<=\\S)__" +
                "|(?<![*\\w])\\*(?=[^\\s*])(.+?)(?<=[^\\s*])\\*(?![*\\w])" +
                "|(?<!\\w)_(?=[^\\s_])(.+?)(?<=[^\\s_])_(?!\\w)" +
                "|`([^`\\n]+)`",
        )

    /**
     * Parse [markdown] into rendered spans. [base] supplies the style the spans
     * start from. With [blankLines] the blocks are separated by blank lines;
     * without, by single newlines. Structure marks (• bullets, deeper bullet
     * indentation, bold headings) are applied in both modes.
     */
    fun toSpans(
        markdown: String,
        base: TextSpan,
        blankLines: Boolean,
    ): List<TextSpan> {
        val plain = RichText.styleOf(base)
        val lines = mutableListOf<Line>()
        for (raw in markdown.replace("\r\n", "\n").split('\n')) {
            val line = raw.trimEnd()
            // Rules are dropped before bullet parsing; otherwise "- - -" would collapse into a
            // bullet. Only the fence lines go, and the text between fences stays.
            if (FENCE.matches(line) || RULE.matches(line)) continue
            if (line.isBlank()) {
                // A separator is added only after a line with text, so runs of blank lines
                // collapse to one and none leads.
                if (blankLines && lines.isNotEmpty() && lines.last().text.isNotEmpty()) {
                    lines.add(Line("", "", false))
                }
                continue
            }
            val headingMatch = HEADING.matchEntire(line)
            val bulletMatch = BULLET.matchEntire(line)
            lines.add(
                when {
                    headingMatch != null ->
                        Line("", headingMatch.groupValues[1].trim().removeSurrounding("**"), true)
                    bulletMatch != null -> {
                        // The indent length is counted in characters, so two spaces nest, but a
                        // single tab stays top-level.
                        val level = bulletMatch.groupValues[1].length
                        // Collapse nested list markers ("- - item") into one bullet.
                        var item = bulletMatch.groupValues[2].trim()
                        while (true) {
                            // Each match strips a marker, so the string shrinks and the loop ends.
                            val nested = BULLET.matchEntire(item) ?: break
                            item = nested.groupValues[2].trim()
                        }
                        Line(if (level >= 2) "    ◦ " else "• ", item, false)
                    }
                    else -> Line("", line.trimStart(), false)
                },
            )
        }
        // Drop trailing blank separators.
        while (lines.isNotEmpty() && lines.last().text.isEmpty() && lines.last().prefix.isEmpty()) {
            lines.removeAt(lines.lastIndex)
        }
        val out = mutableListOf<TextSpan>()
        lines.forEachIndexed { i, line ->
            if (i > 0) out += plain.copy(text = "\n")
            if (line.prefix.isNotEmpty()) out += plain.copy(text = line.prefix)
            val lineStyle = if (line.bold) plain.copy(bold = true) else plain
            out += inline(line.text, lineStyle)
        }
        return RichText.normalize(out)
    }

    /** Plain-text (attribute-free) rendering of [markdown]. */
    fun toPlain(
        markdown: String,
        blankLines: Boolean = true,
    ): String = toSpans(markdown, TextSpan(""), blankLines).joinToString("") { it.text }

    /** Inline pass: emphasis runs → styled spans; other text kept apart from stray `**` markers. */
    private fun inline(
        text: String,
        style: TextSpan,
    ): List<TextSpan> {
        val out = mutableListOf<TextSpan>()
        var pos = 0
        for (match in INLINE.findAll(text)) {
            if (match.range.first > pos) out += style.copy(text = clean(text.substring(pos, match.range.first)))
            val g = match.groupValues
            out +=
                when {
                    // Only the matched alternative's group is non-empty; the others are "".
                    g[1].isNotEmpty() -> style.copy(text = clean(g[1]), bold = true)
                    g[2].isNotEmpty() -> style.copy(text = clean(g[2]), bold = true)
                    g[3].isNotEmpty() -> style.copy(text = clean(g[3]), italic = true)
                    g[4].isNotEmpty() -> style.copy(text = clean(g[4]), italic = true)
                    else -> style.copy(text = g[5]) // code span — content verbatim
                }
            // The range end is inclusive, so scanning resumes one past it.
            pos = match.range.last + 1
        }
        if (pos < text.length) out += style.copy(text = clean(text.substring(pos)))
        return out
    }

    /** Drops stray `**` markers (unbalanced runs, emphasis inside emphasis). */
    private fun clean(s: String): String = s.replace("**", "")
}
