package com.tordetia.app.data

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.SystemFont
import java.awt.GraphicsEnvironment
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * System fonts a typed block can use.
 *
 * Only candidate families that are actually installed on this machine are
 * offered in the picker.
 */
object DocFonts {

    /** Name of the default font. */
    const val DEFAULT_LABEL = "Geist"

    /** Retired font name. Never offered, never applied. */
    const val RETIRED_HANDWRITING = "My handwriting"

    /**
     * List order is the picker order, because available() filters this list without re-sorting it.
     */
    private val CANDIDATES = listOf(
        "Arial", "Helvetica", "Calibri", "Verdana", "Segoe UI",
        "Georgia", "Times New Roman", "Cambria", "Garamond", "Palatino",
        "Consolas", "Courier New", "Menlo",
        "Comic Sans MS", "Segoe Print", "Ink Free", "Bradley Hand",
    )

    @Volatile private var installed: Set<String>? = null
    private val cache = ConcurrentHashMap<String, FontFamily>()

    /** Families offered in the picker, for the fonts present on this device. */
    fun available(): List<String> {
        // On a race, two threads may both scan the fonts, which is harmless because they get the
        // same set. If the scan throws, an empty set is stored and never retried, so the picker
        // stays empty for this run.
        if (installed == null) {
            installed = runCatching {
                GraphicsEnvironment.getLocalGraphicsEnvironment()
                    .availableFontFamilyNames
                    .map { it.lowercase(Locale.ROOT) }
                    .toSet()
            }.getOrDefault(emptySet())
        }
        val have = installed.orEmpty()
        // Names are compared lowercased, so "arial" installed still matches "Arial".
        return CANDIDATES.filter { it.lowercase(Locale.ROOT) in have }
    }

    /**
     * Compose family for a stored font name, or null for a missing or blank
     * name and for the retired handwriting name. Built families are cached.
     */
    fun family(name: String?): FontFamily? {
        if (name.isNullOrBlank() || name == RETIRED_HANDWRITING) return null
        // putIfAbsent keeps whichever family was cached first, so every caller gets one shared
        // instance for a name. nameOf depends on that shared instance. Keys are the exact stored
        // names, so names differing only in case are cached separately.
        return cache[name] ?: build(name).let { cache.putIfAbsent(name, it) ?: it }
    }

    /** The stored name for a Compose family, or null if it is not one of ours. */
    fun nameOf(family: FontFamily?): String? =
        cache.entries.firstOrNull { it.value == family }?.key

    private fun build(name: String): FontFamily =
        // All four faces point at the same installed family.
        FontFamily(
            SystemFont(name, FontWeight.Normal, FontStyle.Normal),
            SystemFont(name, FontWeight.Bold, FontStyle.Normal),
            SystemFont(name, FontWeight.Normal, FontStyle.Italic),
            SystemFont(name, FontWeight.Bold, FontStyle.Italic),
        )
}
