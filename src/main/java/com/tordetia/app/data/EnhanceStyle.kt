package com.tordetia.app.data

/**
 * The student's chosen enhancement style — one of the preset [EnhanceMode]s, or a custom
 * free-text direction. [label] is a short display name and [instruction] the directive
 * placed in the prompt via [promptBlock].
 */
data class EnhanceStyle(
    val mode: EnhanceMode,
    val custom: String = "",
) {
    /**
     * Blank custom text shows as "Custom", while instruction stays empty, so promptBlock adds
     * nothing to the prompt.
     */
    val label: String
        get() = if (mode.isCustom) custom.trim().ifEmpty { null } ?: "Custom" else mode.label

    val instruction: String
        get() = if (mode.isCustom) custom.trim() else mode.instruction

    /** The style block appended to the prompt; empty when there is no instruction. */
    val promptBlock: String
        get() = instruction.takeIf { it.isNotEmpty() }?.let {
            "\n\nENHANCE STYLE — this is the student's chosen style and overrides the format rules above wherever they conflict:\n$it"
        }.orEmpty()

    /** Compact persisted form: the mode name, plus `:` and the trimmed text for custom modes. */
    fun serialize(): String = if (mode.isCustom) "${mode.name}:${custom.trim()}" else mode.name

    companion object {
        /** Default style. */
        val default: EnhanceStyle = EnhanceStyle(EnhanceMode.POLISH)

        /**
         * Decodes a [serialize]d string; null when blank or unrecognised. An empty custom body
         * yields null.
         */
        fun parse(raw: String): EnhanceStyle? {
            val value = raw.trim()
            if (value.isEmpty()) return null
            // Only the first ':' splits the string, so custom text that itself contains colons
            // comes back whole after serialize.
            val modeName = value.substringBefore(':')
            val mode = EnhanceMode.entries.firstOrNull { it.name == modeName } ?: return null
            if (!mode.isCustom) return EnhanceStyle(mode)
            // A custom mode name saved without ':' gives empty text here, so it parses to null
            // rather than a blank custom style.
            val text = value.substringAfter(':', missingDelimiterValue = "").trim()
            return text.takeIf { it.isNotEmpty() }?.let { EnhanceStyle(mode, it) }
        }

        /** The [stored] style, else the [lastUsed] one, else [default]. */
        fun resolve(stored: String, lastUsed: String): EnhanceStyle =
            parse(stored) ?: parse(lastUsed) ?: default
    }
}
