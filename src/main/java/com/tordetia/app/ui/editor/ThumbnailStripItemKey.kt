package com.tordetia.app.ui.editor

import com.tordetia.app.data.db.Page

class ThumbnailStripItemKey(
    private val key: (item: Page) -> Any,
    private val items: List<Page>
) : (Int) -> Any {
    /**
     * The key depends only on the page, not its index, so it follows the page when reordered.
     */
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(item)
    }
}
