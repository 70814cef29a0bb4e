package com.tordetia.app.util

/** Parsing of the app's hex color strings (#RRGGBB and #AARRGGBB) into ARGB ints. */
object ColorHex {
    fun parse(hex: String): Int {
        val h = hex.trim().removePrefix("#")
        val argb = when (h.length) {
            // Six digits get an opaque FF alpha.
            6 -> 0xFF000000 or h.toLong(16)
            8 -> h.toLong(16)
            else -> throw IllegalArgumentException("Unknown color: $hex")
        }
        // Alpha above 7F becomes a negative Int.
        return argb.toInt()
    }
}
