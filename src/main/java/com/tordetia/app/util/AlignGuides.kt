/*
 * Bundles an offset pair defaulting to zero with optional, nullable x and y values.
 */
package com.tordetia.app.util

data class AlignGuides(val dx: Float = 0f, val dy: Float = 0f, val x: Float? = null, val y: Float? = null)
