package com.tordetia.app.data.repo

import com.tordetia.app.data.db.Page

/** Pinned always first; relative order of pinned (and unpinned) pairs is untouched. */
internal class PinnedFirstComparator : Comparator<Page> {
    /**
     * Arguments swapped so true sorts before false: pinned pages come first.
     */
    override fun compare(a: Page, b: Page): Int = b.isPinned.compareTo(a.isPinned)
}
