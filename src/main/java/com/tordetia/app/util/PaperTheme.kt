package com.tordetia.app.util

/**
 * Canvas backdrop options. A page style draws a grid/graph pattern in the tone's ink; the tone is
 * the sheet colour. Values come in as plain strings, and unknown values fall back safely.
 */
object PaperTheme {

    enum class Style { PLAIN, LINES, DOTS, GRAPH }
    enum class Tone { SHEET, WARM, DARK }

    data class Resolved(
        val style: Style,
        val tone: Tone,
        /** Sheet colour override (ARGB), or null for the SHEET tone. */
        val backgroundArgb: Int?,
        /** Grid/dot ink (ARGB) for the style + tone, or null for PLAIN. */
        val gridArgb: Int?,
    )

    fun resolve(style: String?, tone: String?): Resolved {
        /**
         * Case-insensitive match, so a null or unrecognised style falls back to PLAIN; the tone
         * below falls back to SHEET the same way.
         */
        val s = Style.entries.firstOrNull { it.name.equals(style, ignoreCase = true) } ?: Style.PLAIN
        val t = Tone.entries.firstOrNull { it.name.equals(tone, ignoreCase = true) } ?: Tone.SHEET
        val bg = when (t) {
            Tone.SHEET -> null
            Tone.WARM -> 0xFFFDF6E7.toInt()
            Tone.DARK -> 0xFF121B29.toInt()
        }
        /**
         * PLAIN is tested first, so it never gets grid ink whatever the tone; DARK is the else
         * branch.
         */
        val grid = when {
            s == Style.PLAIN -> null
            t == Tone.SHEET -> 0xFFDCE7F5.toInt()
            t == Tone.WARM -> 0xFFEADFC8.toInt()
            else -> 0xFF24344A.toInt()
        }
        return Resolved(s, t, bg, grid)
    }

    /** Spacing in page units between grid lines / dots. */
    const val GRID_STEP = 40f
}
