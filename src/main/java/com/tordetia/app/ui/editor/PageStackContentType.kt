package com.tordetia.app.ui.editor

import com.tordetia.app.data.db.Page

class PageStackContentType(
    private val items: List<Page>
) : (Int) -> Any? {
    // Every page shares the same (null) content type.
    override fun invoke(index: Int): Any? {
        // Indexing still throws on an out-of-range index, though the page is unused.
        items[index]
        return null
    }
}
