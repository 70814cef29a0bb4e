package com.tordetia.app.util

/**
 * Parses `[[Title]]` tokens out of page text, with the exact char ranges of each token.
 */
object WikiLinkParser {
    /**
     * Titles exclude brackets and newlines, so a token never spans lines. ranges() still returns
     * whitespace-only tokens that titles() drops.
     */
    val regex = Regex("""\[\[([^\[\]\n]+)]]""")

    /** Distinct link titles in order of first appearance, trimmed, case-insensitively de-duplicated. */
    fun titles(text: String): List<String> =
        regex.findAll(text)
            .map { it.groupValues[1].trim() }
            .filter { it.isNotEmpty() }
            .distinctBy { it.lowercase() }
            .toList()

    /** Char ranges of every `[[Title]]` token, including both bracket pairs. */
    fun ranges(text: String): List<IntRange> = regex.findAll(text).map { it.range }.toList()
}
