/*
 * A suggested text with its snapshot string and optional spans.
 */
package com.tordetia.app.ui.editor

import com.tordetia.app.data.TextSpan

data class BoxSuggestion(
    val snapshot: String,
    val text: String,
    val spans: List<TextSpan>? = null,
)
