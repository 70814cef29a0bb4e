/*
 * An immutable value holding one confetti particle's angle, speed, spin, size and colour.
 */
package com.tordetia.app.ui.achievements

import androidx.compose.ui.graphics.Color

internal data class ConfettiParticle(val angle: Float, val speed: Float, val spin: Float, val size: Float, val color: Color)
