package com.tordetia.app.export

import kotlin.jvm.internal.Ref

/** Vertical counterpart; maps a canvas y coordinate into the current slice. */
private class DrawCanvasWy(
    private val sliceTop: Float,
    private val minY: Ref.FloatRef,
    private val scale: Float,
    private val drawn: Ref.FloatRef,
) : (Float) -> Float {
    /**
     * minY and drawn are read on every call, so later updates change results.
     */
    override fun invoke(wy: Float) =
        PAD + (wy - minY.element) * scale - sliceTop + drawn.element
}
