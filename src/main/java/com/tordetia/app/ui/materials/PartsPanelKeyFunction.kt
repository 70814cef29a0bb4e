package com.tordetia.app.ui.materials

import com.tordetia.app.data.db.MaterialPart

// Maps a list index to the key of the part at that index.
class PartsPanelKeyFunction(private val key: (MaterialPart) -> Any, private val items: List<MaterialPart>) : (Int) -> (Any) { override fun invoke(index: Int): Any = key(items[index]) }
