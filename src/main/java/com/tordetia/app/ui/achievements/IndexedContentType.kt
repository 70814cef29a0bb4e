package com.tordetia.app.ui.achievements

/**
 * Turns a per-item contentType into a per-index one; out-of-range indexes throw.
 */
private class IndexedContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
