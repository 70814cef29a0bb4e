/*
 * Serializable, immutable stroke: its points, an optional hex color, a width defaulting to 4 dp,
 * and a highlighter flag.
 */
package com.tordetia.app.ink

import androidx.compose.runtime.Immutable
import kotlinx.serialization.Serializable

@Serializable
@Immutable
data class InkStroke(
    val points: List<InkPoint>,
    val colorHex: String? = null,
    val widthDp: Float = 4f,
    val highlighter: Boolean = false,
)
