package com.tordetia.app.ui.shell

import androidx.compose.ui.unit.dp

/** Desktop window defaults (dp) and minimum size (px). */
internal object DesktopWindow {
    val DefaultWidth = 1280.dp
    val DefaultHeight = 860.dp
    /**
     * The minimums are raw pixels, not dp like the defaults above.
     */
    const val MinWidthPx = 900
    const val MinHeightPx = 620
}
