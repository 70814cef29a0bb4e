package com.tordetia.app.ui.editor

/** Formatting state of the document text. */
data class DocStyleState(
    val bold: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false,
    val strikethrough: Boolean = false,
    val colorHex: String? = null,
    val highlightHex: String? = null,
    val fontFamily: String? = null,
    val fontSizeSp: Float? = null,
)
