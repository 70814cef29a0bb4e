package com.tordetia.app.ui.editor

/** A follow-up transform, with its button label and the text shown while it runs. */
enum class FollowUpKind(val label: String, val working: String) {
    /**
     * Declaration order fixes each entry's ordinal and its position in entries.
     */
    SUMMARISE("Summarise", "Summarising"),
    SIMPLIFY("Simplify", "Simplifying"),
    EXPAND("Expand", "Expanding"),
    FLASHCARDS("Flashcards", "Making flashcards"),
}
