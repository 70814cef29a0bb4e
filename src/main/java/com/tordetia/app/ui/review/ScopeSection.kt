/*
 * Groups a section's pages; pageIds lists their ids in page order and is recomputed on each read.
 */
package com.tordetia.app.ui.review

data class ScopeSection(val id: String, val name: String, val pages: List<ScopePage>) {
    val pageIds: List<String> get() = pages.map { it.id }
}
