/*
 * Holds one index row's text, colour marker and click action for display.
 */
package com.tordetia.app.ui.paper

import androidx.compose.ui.graphics.Color

data class IndexEntry(
    val key: String,
    val title: String,
    val subtitle: String,
    val trailing: String?,
    val marker: Color,
    val onClick: () -> Unit,
)
