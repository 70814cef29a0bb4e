/*
 * Defines the AI rewrite styles as a fixed set of constants, each carrying its display label and
 * instruction text. Only CUSTOM has a blank instruction, and isCustom tells it apart from the
 * rest.
 */
package com.tordetia.app.data

/**
 * How AI rewrite treats a typed block of notes. Each mode has a [label] for
 * display and an [instruction] describing the rewrite style.
 */
enum class EnhanceMode(val label: String, val instruction: String) {
    POLISH(
        "Polish",
        "Fix spelling, grammar, punctuation and transcription slips, and " +
            "tighten loose phrasing. Keep the student's own wording, order " +
            "and structure wherever they already work.",
    ),
    CONCISE(
        "Concise",
        "Compress the note hard: cut filler, merge repeated ideas and keep " +
            "only what carries meaning. Never drop a fact to save words.",
    ),
    /**
     * The instruction fixes the exact "- " line prefix and forbids headings and nesting, so this
     * mode asks for a flat list.
     */
    BULLETS(
        "Bullet points",
        "Restructure the note as a short bullet list — one idea per line, " +
            "each line starting with \"- \". No headings, no nested levels, " +
            "no prose paragraphs around the list.",
    ),
    /**
     * CONCISE forbids dropping facts, while this mode forbids adding any; EXAM restates the same
     * no-extra-content limit.
     */
    EXPLAIN(
        "Explain",
        "Spell out the reasoning the note already implies: unpack " +
            "abbreviations, finish half-written thoughts and make each step " +
            "follow from the last. Never introduce a fact, number or name " +
            "the student did not write.",
    ),
    EXAM(
        "Exam-ready",
        "Rewrite in precise specification language: correct technical terms, " +
            "definition-shaped sentences and the notation a marker expects. " +
            "Keep it to what the student wrote — no extra content.",
    ),
    /** No built-in instruction. */
    CUSTOM("Custom", "");

    /**
     * True only for CUSTOM, the single constant with a blank instruction.
     */
    val isCustom: Boolean get() = this == CUSTOM
}
