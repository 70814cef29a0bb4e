package com.tordetia.app.ui.editor

import com.tordetia.app.data.db.Page

/**
 * Adapts a key function over index and page to the index-only form.
 */
class PageStackItemKey(
    private val key: (index: Int, item: Page) -> Any,
    private val items: List<Page>
) : (Int) -> Any {
    /**
     * An index outside items throws; the key sees both the index and its page.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
