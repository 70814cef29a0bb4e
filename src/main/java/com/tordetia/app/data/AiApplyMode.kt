/*
 * Parses stored text into an apply mode by its exact trimmed name; resolve tries the stored value,
 * then the last-used value, then AUTO.
 */
package com.tordetia.app.data

/** How the AI assistant applies its edits. */
enum class AiApplyMode {
    AUTO,
    CONFIRM,
    ;

    companion object {
        fun fromStorage(raw: String): AiApplyMode? {
            val candidate = raw.trim()
            // Matching is case-sensitive, so " AUTO " parses but "auto" yields null.
            return entries.firstOrNull { it.name == candidate }
        }

        fun resolve(
            stored: String,
            lastUsed: String,
        ): AiApplyMode = fromStorage(stored) ?: fromStorage(lastUsed) ?: AUTO
    }
}
