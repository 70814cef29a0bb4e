package com.tordetia.app.ui.review

/** A notebook in the study scope, nested notebook > section > page. */
data class ScopeNotebook(
    val id: String,
    val name: String,
    val colorIndex: Int,
    val sections: List<ScopeSection>,
) {
    /**
     * Rebuilt on every read, ordered by section, then by page within it.
     */
    val pages: List<ScopePage> get() = sections.flatMap { it.pages }
    val pageIds: List<String> get() = pages.map { it.id }
}
