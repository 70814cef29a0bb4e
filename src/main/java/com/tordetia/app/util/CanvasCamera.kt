package com.tordetia.app.util

import androidx.compose.ui.geometry.Offset
import com.tordetia.app.data.CanvasBox

/**
 * The canvas view transform: zoom + pan, expressed as screen = world * scale + offset.
 */
data class CanvasCamera(val offsetX: Float = 0f, val offsetY: Float = 0f, val scale: Float = 1f) {
    /** World point → screen point. */
    fun toScreen(p: Offset): Offset = Offset(p.x * scale + offsetX, p.y * scale + offsetY)

    /** Screen point → world point. */
    fun toWorld(p: Offset): Offset = Offset((p.x - offsetX) / scale, (p.y - offsetY) / scale)

    /** Screen rect of a world-space box. */
    fun toScreenBox(b: CanvasBox): CanvasBox =
        b.copy(x = b.x * scale + offsetX, y = b.y * scale + offsetY, width = b.width * scale, height = b.height * scale)

    /**
     * The visible world-space window `[left, top, right, bottom]` for a viewport.
     */
    fun visibleWorld(width: Float, height: Float): FloatArray {
        // toWorld divides by scale. At scale 2 and offset (100, 0), an 800-wide viewport spans
        // world x -50 to 350.
        val tl = toWorld(Offset(0f, 0f))
        val br = toWorld(Offset(width, height))
        return floatArrayOf(tl.x, tl.y, br.x, br.y)
    }

    /**
     * Changes the scale to [newScale] (clamped) so that [focusWorld] ends up under
     * [screenPoint].
     */
    fun withScaleFit(focusWorld: Offset, screenPoint: Offset, newScale: Float): CanvasCamera {
        // Clamped to 0.05..8, so a request of 20 yields 8.
        val s = newScale.coerceIn(CAMERA_MIN_SCALE, CAMERA_MAX_SCALE)
        // When the clamped scale is unchanged, the offsets are kept as they are and the focus is
        // not re-anchored.
        if (s == scale) return copy(scale = s)
        // Keep focusWorld anchored under screenPoint at the new scale.
        val ox = screenPoint.x - focusWorld.x * s
        val oy = screenPoint.y - focusWorld.y * s
        // Solving screen = world * s + offset: focus x 10 under screen x 200 at scale 2 gives
        // offsetX 180.
        return copy(scale = s, offsetX = ox, offsetY = oy)
    }
}

const val CAMERA_MIN_SCALE = 0.05f
const val CAMERA_MAX_SCALE = 8f
const val PATTERN_MIN_SCALE = 0.2f

/**
 * Keeps the sheet/scene horizontally on-screen (or centered when it's narrower than the
 * viewport). Horizontal bounds follow the page (840 wide) and any content; vertically the
 * offset is only capped so the top never slides below 48px.
 */
fun CanvasCamera.clampToPage(
    viewportW: Float,
    contentMinX: Float = 0f,
    contentMaxX: Float = PageLayout.WIDTH,
    contentMinY: Float = 0f,
): CanvasCamera {
    // A zero or negative width leaves the camera unchanged.
    if (viewportW <= 0f) return this
    // The bounds grow to include content outside the page, but never shrink below 0..840 or a top
    // of 0.
    val pageL = minOf(0f, contentMinX)
    val pageR = maxOf(PageLayout.WIDTH, contentMaxX)
    val pageTop = minOf(0f, contentMinY)
    val sheetW = (pageR - pageL) * scale
    val maxPanX = -pageL * scale
    val minPanX = viewportW - pageR * scale
    // At scale 0.5 the sheet is 420 wide, so in a 1000 viewport offsetX becomes 290.
    val ox = if (sheetW <= viewportW) (viewportW - sheetW) / 2f - pageL * scale
             else offsetX.coerceIn(minPanX, maxPanX)
    val oy = offsetY.coerceAtMost(PageLayout.TOP_OVERSCROLL - pageTop * scale) // top-only
    return if (ox == offsetX && oy == offsetY) this else copy(offsetX = ox, offsetY = oy)
}

// Rounds half to even.
internal fun Float.roundToInt(): Int = kotlin.math.round(this).toInt()
