package com.tordetia.app.data

/**
 * A structured edit to apply to one text box.
 */
sealed interface FormatAction {
    /**
     * Toggle actions carry no payload, so each is a single data object with a readable toString.
     */
    data object Bold : FormatAction
    data object Italic : FormatAction
    data object Underline : FormatAction
    data object Strikethrough : FormatAction
    data class SetColor(val hex: String) : FormatAction
    data class SetFontSize(val size: Float) : FormatAction
    /** Replace the selected text with [text]. */
    data class ReplaceSelection(val text: String) : FormatAction
}
