package com.tordetia.app.ui.achievements

/**
 * Turns a per-item key into a per-index key; index must be within items.
 */
private class IndexedItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
