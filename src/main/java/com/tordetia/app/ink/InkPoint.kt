package com.tordetia.app.ink

import androidx.compose.runtime.Immutable
import kotlinx.serialization.Serializable

/** A single sample on a stroke: position and timestamp. */
@Serializable
@Immutable
data class InkPoint(val x: Float, val y: Float, val t: Long)
