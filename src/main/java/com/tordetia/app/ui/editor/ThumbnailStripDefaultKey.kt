package com.tordetia.app.ui.editor

/**
 * Returns null for every argument; the type admits nothing else.
 */
val ThumbnailStripDefaultKey: (Any?) -> Nothing? = { null }
