package com.tordetia.app.util

import kotlin.math.floor

/** Notebook page geometry. */
object PageLayout {
    const val WIDTH = 840f
    const val MARGIN = 36f

    const val TOP_MARGIN = 40f

    const val TOP_OVERSCROLL = 48f

    const val PARAGRAPH_GAP = 16f

    const val CONTENT_X = MARGIN
    /**
     * 840 - 2 * 36 = 768.
     */
    const val CONTENT_WIDTH = WIDTH - 2 * MARGIN

    const val LINE_STEP = 44f

    /** Snaps y down to a multiple of the line step, never above the first line step. */
    fun snapToLine(y: Float): Float =
        maxOf(LINE_STEP, floor(y / LINE_STEP) * LINE_STEP)
}
