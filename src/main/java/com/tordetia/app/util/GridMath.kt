/*
 * Snaps box sizes to a 40-unit grid and works out how far a moving box must shift to line up with
 * the other boxes. alignMove runs findAlignment once per axis and collects each axis's offset and
 * guide line through a callback into AlignGuides.
 */
package com.tordetia.app.util

import com.tordetia.app.data.CanvasBox
import kotlin.math.abs

object GridMath {
    const val BOX_GRID_PX = 40f
    const val ALIGN_SLOP_PX = 6f

    /**
     * Rounds to the nearest multiple of step, so 47 with step 40 gives 47/40 = 1.175, which rounds
     * to 1 and returns 40.
     */
    fun snap(value: Float, step: Float = BOX_GRID_PX): Float =
        (value / step).roundToInt() * step

    fun snapRect(w: Float, h: Float): Pair<Float, Float> =
        snap(w) to snap(h)

    /**
     * Find the best alignment snap for a moving box against all other boxes.
     * Returns snap correction (dx, dy) and which guide lines to show.
     */
    fun alignMove(
        x: Float,
        y: Float,
        w: Float,
        h: Float,
        others: List<CanvasBox>,
        slop: Float = ALIGN_SLOP_PX
    ): AlignGuides {
        // With no other boxes there is nothing to align to, so the result has zero offsets and no
        // guides.
        if (others.isEmpty()) return AlignGuides()

        var dx = 0f; var guideX: Float? = null
        findAlignment(x, x + w / 2f, x + w, others,
            { it.x to it.width }, slop) { dim, line -> dx = dim; guideX = line }

        var dy = 0f; var guideY: Float? = null
        findAlignment(y, y + h / 2f, y + h, others,
            { it.y to it.height }, slop) { dim, line -> dy = dim; guideY = line }

        return AlignGuides(dx, dy, guideX, guideY)
    }

    private fun findAlignment(
        start: Float, center: Float, end: Float,
        others: List<CanvasBox>,
        axis: (CanvasBox) -> Pair<Float, Float>,
        slop: Float,
        onHit: (dimValue: Float, guidePos: Float) -> Unit
    ): Boolean {
        var best = 0f; var bestLine: Float? = null
        // Checks the moving box's start, centre and end against each other box's start, centre and
        // end, which is nine pairs per box.
        for (of in others) {
            val (ps, ds) = axis(of)
            val lines = floatArrayOf(ps, ps + ds / 2f, ps + ds)
            for (mv in floatArrayOf(start, center, end)) {
                for (line in lines) {
                    val dist = line - mv
                    if (abs(dist) <= slop && (bestLine == null || abs(dist) < abs(best))) {
                        best = dist; bestLine = line
                    }
                }
            }
        }
        // The callback runs only when some line fell within slop. Otherwise alignMove keeps its
        // zero offset and null guide for that axis.
        if (bestLine != null) onHit(best, bestLine)
        return bestLine != null
    }
}
