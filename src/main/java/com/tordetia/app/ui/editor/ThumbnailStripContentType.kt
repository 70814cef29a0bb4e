package com.tordetia.app.ui.editor

import com.tordetia.app.data.db.Page

class ThumbnailStripContentType(
    private val contentType: (item: Page) -> Any?,
    private val items: List<Page>
) : (Int) -> Any? {
    /**
     * Content type comes from the page alone; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
