package com.tordetia.app.ui.materials

import com.tordetia.app.data.db.MaterialPart

// Maps a list index to the content type of the part at that index.
class PartsPanelContentTypeFunction(private val contentType: (MaterialPart) -> Any, private val items: List<MaterialPart>) : (Int) -> (Any) { override fun invoke(index: Int): Any = contentType(items[index]) }
