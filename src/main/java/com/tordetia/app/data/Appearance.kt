package com.tordetia.app.data

/** The app-wide light/dark appearance. */
enum class Appearance {
    SYSTEM,
    LIGHT,
    DARK,
    ;

    companion object {
        fun fromStorage(raw: String): Appearance? {
            val candidate = raw.trim()
            // Matching is case-sensitive after trimming, so "dark" is not recognized and yields
            // null.
            return entries.firstOrNull { it.name == candidate }
        }

        /** Resolves a stored preference; anything unrecognized falls back to [DARK]. */
        fun resolve(stored: String): Appearance = fromStorage(stored) ?: DARK
    }
}
