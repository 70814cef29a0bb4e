package com.tordetia.app.ui.materials

// Default content type for list items: none.
object PartsPanelNullKey : (Any?) -> (Any?) { override fun invoke(item: Any?): Any? = null }
