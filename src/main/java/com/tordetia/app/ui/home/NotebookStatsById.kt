package com.tordetia.app.ui.home

import com.tordetia.app.data.db.Notebook
import com.tordetia.app.data.db.Page
import com.tordetia.app.data.db.Section

/** Derives [NotebookStats] (section count, page count, max page.updatedAt) per
 *  notebook id. `lastEdited` is the max [com.tordetia.app.data.db.Page.updatedAt];
 *  null when the notebook has no pages. */
fun notebookStatsById(
    nbs: List<Notebook>,
    secs: List<Section>,
    pgs: List<Page>,
): Map<String, NotebookStats> {
    val sectionToNotebook = secs.associate { it.id to it.notebookId }
    // Pages with an unknown section id fall under the null key, which no notebook id matches, so
    // they count toward no notebook.
    val pagesByNotebook = pgs.groupBy { sectionToNotebook[it.sectionId] }
    val secsByNotebook = secs.groupBy { it.notebookId }

    // Every notebook gets an entry, with zero counts when it has nothing.
    return nbs.associate { nb ->
        val nbPages = pagesByNotebook[nb.id].orEmpty()
        val sectionCount = secsByNotebook[nb.id]?.size ?: 0
        nb.id to NotebookStats(
            sections = sectionCount,
            pages = nbPages.size,
            lastEdited = nbPages.maxOfOrNull { it.updatedAt },
        )
    }
}
