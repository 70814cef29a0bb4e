package com.tordetia.app.data

/**
 * Starter templates: each template is a name and the plain body text it
 * seeds a page with.
 */
object Templates {
    /**
     * Used both as a NAMES entry and as the name that seeds an empty body.
     */
    const val BLANK = "Blank"

    val NAMES = listOf(BLANK, "Study notes", "Essay plan", "Flashcards", "Glossary")

    /**
     * Returns "" for BLANK and for any name not handled here.
     */
    fun markdown(name: String): String = when (name) {
        "Study notes" -> "Main idea: \n\n- Key point 1\n- Key point 2\n\nSummary: "
        "Essay plan" -> "Thesis: \n\n1. Introduction:\n2. Argument 1:\n3. Argument 2:\n" +
            "4. Counterpoint:\n5. Conclusion:"
        "Flashcards" -> "Q:  | A: \nQ:  | A: \nQ:  | A: "
        "Glossary" -> "Term 1 — definition\nTerm 2 — definition\nTerm 3 — definition"
        else -> ""
    }
}
