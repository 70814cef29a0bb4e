package com.tordetia.app.ui.editor

/** Formatting commands for the document editor. */
sealed interface DocFormat {
    /**
     * Commands without a value are data objects, so each is a single instance whose toString is
     * its own name.
     */
    data object Bold : DocFormat

    data object Italic : DocFormat

    data object Underline : DocFormat

    data object Strikethrough : DocFormat

    /** Text color as a hex string, or null. */
    data class TextColor(
        val hex: String?,
    ) : DocFormat

    /** Highlight color as a hex string, or null. */
    data class Highlight(
        val hex: String?,
    ) : DocFormat

    /** Font family name, or null. */
    data class Font(
        val name: String?,
    ) : DocFormat

    /** Size in sp, or null. */
    data class Size(
        val sp: Float?,
    ) : DocFormat

    data object Clear : DocFormat
}
