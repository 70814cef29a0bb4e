package com.tordetia.app.export

/**
 * Horizontal projection used while drawing a canvas: maps a canvas x
 * coordinate onto the page using the given offset and scale.
 */
private class DrawCanvasWx(private val ox: Float, private val scale: Float) : (Float) -> Float {
    /**
     * Example: ox 20, scale 0.5, wx 100 gives 20 + 50 = 70.
     */
    override fun invoke(wx: Float) = ox + wx * scale
}
