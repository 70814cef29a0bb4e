package com.tordetia.app.data.memory

/**
 * One block of extracted content.
 *
 * [heading] records whether the block is a heading and at what depth. [page] is
 * the page it came from. Both default to 0.
 */
data class MaterialBlock(
    val text: String,
    val heading: Int = 0,
    val page: Int = 0,
)
