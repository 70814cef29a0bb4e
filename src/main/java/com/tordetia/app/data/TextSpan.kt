package com.tordetia.app.data

import androidx.compose.runtime.Immutable
import kotlinx.serialization.Serializable

/**
 * A run of text with its styling.
 */
@Serializable
@Immutable
data class TextSpan(
    val text: String,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false,
    val strikethrough: Boolean = false,
    val colorHex: String? = null,
    val fontSizeSp: Float? = null,
    val highlightHex: String? = null,
    val fontFamily: String? = null,
)
