package com.tordetia.app.data.memory

/**
 * One slice of extracted material, with its content blocks.
 *
 * @property title    The part's name.
 * @property level    Heading depth the part was cut at.
 * @property pageStart First page of the part.
 * @property pageEnd   Last page.
 * @property body     The part's content blocks.
 */
data class BuiltPart(
    val title: String,
    val level: Int,
    val pageStart: Int,
    val pageEnd: Int,
    val body: List<MaterialBlock>,
) {
    /** Total number of characters in the body's blocks. */
    val chars: Int get() = body.sumOf { it.text.length }
}
