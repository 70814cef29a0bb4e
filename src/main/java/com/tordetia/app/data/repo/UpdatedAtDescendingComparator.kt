package com.tordetia.app.data.repo

import com.tordetia.app.data.db.Page

/**
 * Applies recency as the tie-break after an existing ordering: pages that the previous
 * ordering treats as equal are ordered newest-updated first.
 */
internal class UpdatedAtDescendingComparator(
    private val previous: Comparator<Page>,
) : Comparator<Page> {
    override fun compare(a: Page, b: Page): Int {
        val c = previous.compare(a, b)
        // Arguments swapped so larger updatedAt sorts first; used only on ties.
        return if (c != 0) c else b.updatedAt.compareTo(a.updatedAt)
    }
}
