package com.tordetia.app.ui.home

import com.tordetia.app.data.WritingMode
import com.tordetia.app.data.db.Notebook
import com.tordetia.app.data.db.Page
import com.tordetia.app.data.db.Section

/**
 * Derivation of the home **Recently edited** list.
 *
 * Only pages edited after creation (updatedAt - createdAt > 1000) whose resolvable
 * notebook↔section chain exists are kept, sorted by [Page.updatedAt] descending, capped at 5.
 */
fun recentlyEditedPages(nbs: List<Notebook>, secs: List<Section>, pgs: List<Page>): List<EditedPage> {
    val nbById = nbs.associateBy { it.id }
    val secById = secs.associateBy { it.id }
    // Orphans are dropped before take(5), so a missing section or notebook never costs one of the
    // five slots; mapping stops once five results exist.
    return pgs
        .asSequence()
        .filter { it.updatedAt - it.createdAt > 1000L }
        .sortedByDescending { it.updatedAt }
        .mapNotNull { page ->
            val sec = secById[page.sectionId] ?: return@mapNotNull null
            // A page whose section points at an absent notebook is skipped just like one whose
            // section is absent.
            val nb = nbById[sec.notebookId] ?: return@mapNotNull null
            EditedPage(
                id = page.id,
                title = page.title.ifBlank { "Untitled page" },
                path = "${nb.name} / ${sec.name}",
                handwritten = WritingMode.fromStorage(page.writingMode)?.handwriting ?: false,
                editedAt = page.updatedAt,
                colorIndex = nb.colorIndex,
            )
        }
        .take(5)
        .toList()
}
