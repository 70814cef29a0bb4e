package com.tordetia.app.data.memory

/**
 * The content of a parsed file: its structured [blocks], its [pageCount] and its
 * [outline]. [text] is the same content flattened.
 */
data class ExtractedMaterial(
    val blocks: List<MaterialBlock>,
    val pageCount: Int = 0,
    val outline: List<OutlineEntry> = emptyList(),
) {
    /** The blocks' text joined by blank lines, trimmed. */
    val text: String get() = blocks.joinToString("\n\n") { it.text }.trim()
}
