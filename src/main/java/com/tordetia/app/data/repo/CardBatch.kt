package com.tordetia.app.data.repo

/**
 * A labelled chunk of text, the number of cards wanted from it and the ids of
 * the pages it was taken from.
 */
data class CardBatch(
    val label: String,
    val text: String,
    val wanted: Int,
    val pageIds: List<String>,
)
