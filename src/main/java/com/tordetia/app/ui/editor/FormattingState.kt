package com.tordetia.app.ui.editor

/**
 * Inline styles and explicit color / size of a piece of text. `colorHex`/`fontSizeSp` are null
 * when no explicit value is set.
 */
data class FormattingState(
    val bold: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false,
    val strikethrough: Boolean = false,
    val colorHex: String? = null,
    val fontSizeSp: Float? = null,
)
