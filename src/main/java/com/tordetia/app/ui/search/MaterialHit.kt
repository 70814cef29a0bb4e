/*
 * Immutable record of one hit: document id, name, where text and nullable part index.
 */
package com.tordetia.app.ui.search

data class MaterialHit(
    val documentId: String,
    val name: String,
    val where: String,
    val partIndex: Int?,
)
