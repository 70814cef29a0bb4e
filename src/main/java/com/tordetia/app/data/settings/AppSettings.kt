package com.tordetia.app.data.settings

/**
 * One user-visible settings snapshot.
 */
data class AppSettings(
    val baseUrl: String = "https://backend.example/functions/v1/elevate",
    val apiKey: String = "",
    val model: String = "gemini-3.6-flash",
    val systemPrompt: String = SettingsRepository.DEFAULT_SYSTEM_PROMPT,
    val autoElevate: Boolean = true,
    // The student's exam board. Empty = not set. It steers the AI prompts to the board's spec —
    // see [boardPromptLine].
    val examBoard: String = "",
    // The student studies the College Board Advanced Placement track; adds AP conventions to
    // [boardPromptLine].
    val apEnabled: Boolean = false,
    // The Supabase project settings.
    val supabaseUrl: String = "https://backend.example",
    val supabaseAnonKey: String = "",
    // Page look: paper style and tone. The default style is Plain.
    val paperStyle: String = "PLAIN",
    val paperTone: String = "SHEET",
) {
    /**
     * Extra prompt text that pins the AI output to the board's syllabus and nomenclature, and
     * forbids adding content the student did not write. Blank for a student who has not chosen a
     * board.
     */
    val boardPromptLine: String
        get() {
            // Trimming makes a whitespace-only board count as unset, and the trimmed name is what
            // gets quoted into the prompt.
            val board = examBoard.trim()
            // An empty result leaves any prompt it is appended to unchanged.
            if (board.isEmpty()) return ""
            return buildString {
                // The two leading newlines set this block apart from the text it is appended
                // after.
                append("\n\nEXAM CONTEXT: this student prepares for ")
                append(board)
                append(" exams.")
                // The AP sentence is only added when a board is set; apEnabled on its own adds
                // nothing.
                if (apEnabled) {
                    append(
                        " They study the Advanced Placement (AP) track — use College Board terminology" +
                            " and conventions.",
                    )
                }
                append(" Align terminology, definitions, and notation to the ")
                append(board)
                append(" specification.")
                append(" Stay inside the syllabus: never add content the student did not write.")
            }
        }
}
