@file:JvmName("CanvasCameraKt")

package com.tordetia.app.util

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
    contentMaxX: Float = 840f,
    contentMinY: Float = 0f,
): CanvasCamera {
    // A zero or negative width leaves the camera unchanged.
    if (viewportW <= 0f) return this
    // The bounds grow to include content outside the page, but never shrink below 0..840 or a top
    // of 0.
    val page = minOf(0f, contentMinX)
    val pageR = maxOf(840f, contentMaxX)
    val pageTop = minOf(0f, contentMinY)
    val sheetW = (pageR - page) * scale
    val maxPanX = -page * scale
    val minPanX = viewportW - pageR * scale
    // At scale 0.5 the sheet is 420 wide, so in a 1000 viewport offsetX becomes 290.
    val ox = if (sheetW <= viewportW) (viewportW - sheetW) / 2f - page * scale
             else offsetX.coerceIn(minPanX, maxPanX)
    val oy = offsetY.coerceAtMost(48f - pageTop * scale) // top-only
    return if (ox == offsetX && oy == offsetY) this else copy(offsetX = ox, offsetY = oy)
}

// Rounds half to even.
internal fun Float.roundToInt(): Int = kotlin.math.round(this).toInt()
