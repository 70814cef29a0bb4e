package com.tordetia.app.ui.achievements

/**
 * Every item maps to null, whatever the item is.
 */
private object NullItemKey : (Any?) -> Any? { override fun invoke(p1: Any?): Any? = null }
