package com.tordetia.app.ink

/**
 * Splits a batch of handwriting into lines and words, and judges recognised text, so ink can be
 * recognised word by word and the words that couldn't be read are kept and outlined.
 */
internal object InkWords {

    /** Symbols a recognised token may consist of alone (maths and punctuation). */
    private const val SYMBOLS = "+-−=×÷*/^<>≤≥≠±%().,;:!?[]{}'\"&"

    /**
     * Groups [strokes] into words: strokes whose vertical centres sit within a line height of the
     * line's centre form a line (top to bottom); within a line, strokes closer than a word gap
     * join one word (left to right). Strokes without points are left out. [InkWord.index] counts
     * the words within their line.
     */
    fun cluster(strokes: List<InkStroke>): List<InkWord> {
        val drawn = strokes.filter { it.points.isNotEmpty() }
        if (drawn.isEmpty()) return emptyList()
        val boxes = drawn.associateWith { bounds(listOf(it)) }
        // The median stroke height is the size of the writing; very flat strokes (dashes, dots)
        // don't make it collapse.
        val height = boxes.values.map { it[3] - it[1] }.sorted()[boxes.size / 2].coerceAtLeast(MIN_HEIGHT)
        val lines = mutableListOf<MutableList<InkStroke>>()
        var lineCentre = 0f
        for (stroke in drawn.sortedBy { centreY(boxes.getValue(it)) }) {
            val y = centreY(boxes.getValue(stroke))
            if (lines.isEmpty() || y - lineCentre > height * LINE_FACTOR) {
                lines += mutableListOf(stroke)
                lineCentre = y
            } else {
                val line = lines.last()
                line += stroke
                lineCentre = line.map { centreY(boxes.getValue(it)) }.average().toFloat()
            }
        }
        val gap = height * WORD_GAP_FACTOR
        val words = mutableListOf<InkWord>()
        for ((lineIndex, line) in lines.withIndex()) {
            var index = 0
            var right = Float.NEGATIVE_INFINITY
            var current: InkWord? = null
            for (stroke in line.sortedBy { boxes.getValue(it)[0] }) {
                val box = boxes.getValue(stroke)
                val word = current
                if (word != null && box[0] - right <= gap) {
                    word.strokes += stroke
                } else {
                    current = InkWord(mutableListOf(stroke), lineIndex, index++)
                    words += current
                }
                right = maxOf(right, box[2])
            }
        }
        return words
    }

    /** Bounds of every point in [strokes] as left, top, right, bottom; all 0 when there are none. */
    fun bounds(strokes: List<InkStroke>): FloatArray {
        val points = strokes.flatMap { it.points }
        if (points.isEmpty()) return floatArrayOf(0f, 0f, 0f, 0f)
        return floatArrayOf(
            points.minOf { it.x },
            points.minOf { it.y },
            points.maxOf { it.x },
            points.maxOf { it.y },
        )
    }

    /**
     * A recognised token reads as writing: it has a letter or a digit, or is made only of maths
     * and punctuation symbols; a replacement character never does.
     */
    fun isIntelligible(token: String): Boolean {
        val t = token.trim()
        if (t.isEmpty() || '\uFFFD' in t) return false
        return t.any { it.isLetterOrDigit() } || t.all { it in SYMBOLS }
    }

    /** The intelligible tokens of [text], in order. */
    fun readableTokens(text: String): List<String> =
        text.split(Regex("\\s+")).filter { it.isNotBlank() && isIntelligible(it) }

    /**
     * What to tell the writer when [words] of the [total] words could not be read; the line
     * numbers are named when the ink spans more than one of its [lines].
     */
    fun unreadableMessage(words: List<InkWord>, total: Int, lines: Int): String {
        val n = words.size
        if (n == 0 || n >= total) {
            return "Couldn't read this handwriting. Try writing a little larger and more clearly."
        }
        val where = if (lines > 1) {
            val numbers = words.map { it.line + 1 }.distinct().sorted()
            (if (numbers.size == 1) " on line " else " on lines ") + numbers.joinToString(", ")
        } else ""
        return "Couldn't read $n of $total words$where. They're outlined: write them again or erase them."
    }

    private fun centreY(box: FloatArray): Float = (box[1] + box[3]) / 2f

    private const val MIN_HEIGHT = 8f
    private const val LINE_FACTOR = 0.75f
    private const val WORD_GAP_FACTOR = 0.6f
}
