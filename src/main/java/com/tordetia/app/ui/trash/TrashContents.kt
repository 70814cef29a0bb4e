/*
 * Holds trashed notebooks, sections and pages in three lists, each empty by default.
 */
package com.tordetia.app.ui.trash

import com.tordetia.app.data.db.Notebook
import com.tordetia.app.data.db.Page
import com.tordetia.app.data.db.Section

/**
 * Deleted content grouped by level.
 */
data class TrashContents(
    val notebooks: List<Notebook> = emptyList(),
    val sections: List<Section> = emptyList(),
    val pages: List<Page> = emptyList(),
) {
    /**
     * False if any one of the three lists holds an item.
     */
    val isEmpty: Boolean
        get() = notebooks.isEmpty() && sections.isEmpty() && pages.isEmpty()
}
