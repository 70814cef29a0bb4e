package com.tordetia.app.ui.review

/**
 * The words the generate strip uses. The defaults describe making a deck of
 * cards from notes; [QUESTIONS] and [MATERIAL_CARDS] are the other variants.
 */
data class GenerationCopy(
    /** The active label while material is being read. */
    val making: String = "Making cards",
    /** The label once the result is ready. */
    val ready: String = "Cards ready",
    /** The label when nothing was made. */
    val failed: String = "No cards this time",
    /** The message when it could not start at all. */
    val couldNot: String = "Could not make cards",
    /** Unit singular / plural. */
    val one: String = "card",
    val many: String = "cards",
    /** (made, asked) → the thin-result notice. */
    val thin: (made: Int, asked: Int) -> String = { made, asked ->
        "Your notes had enough material for $made of the $asked you asked for. " +
            "Saved as a new deck \u2014 add more notes for a fuller one."
    },
    /** The full-result notice. */
    val full: String = "Saved as a new deck. Grade each card as you go and it comes back when it is due.",
    /** The promise shown while it works, so the wait is not opaque. */
    val waiting: String = "Play while you wait. The notes are read a few pages at a time " +
        "so each card is specific to what you wrote.",
    /** The hint shown once it is done. */
    val doneHint: String = "Nice work. The deck is waiting.",
    /** The button that opens the result. */
    val open: String = "Open deck",
) {
    // These presets are built once and shared. Equality and hashCode include [thin], which is
    // compared as a function reference, so two copies with identical wording but separately
    // written lambdas are not equal.
    companion object {
        /**
         * Differs from the defaults in every field. For example, thin(7, 10) reads "The parts you
         * picked backed up 7 of the 10 questions you asked for."
         */
        val QUESTIONS = GenerationCopy(
            making = "Writing questions",
            ready = "Questions ready",
            failed = "No questions this time",
            couldNot = "Could not write questions",
            one = "question",
            many = "questions",
            thin = { made, asked ->
                "The parts you picked backed up $made of the $asked questions you asked for. " +
                    "Each one's answer comes from your material."
            },
            full = "Saved under Questions. Answer one and the AI marks it against the mark scheme.",
            waiting = "Play while you wait. Your material is read a part at a time, " +
                "and a question only stays if its answer comes from the material.",
            doneHint = "Nice work. The questions are waiting.",
            open = "See questions",
        )

        /**
         * Every field is passed by name, so changing a default leaves this preset as it is. Only
         * [thin] and [waiting] differ from the defaults, speaking of picked parts instead of
         * notes.
         */
        val MATERIAL_CARDS = GenerationCopy(
            making = "Making cards",
            ready = "Cards ready",
            failed = "No cards this time",
            couldNot = "Could not make cards",
            one = "card",
            many = "cards",
            thin = { made, asked ->
                "The parts you picked had enough for $made of the $asked cards you asked for. " +
                    "Saved as a new deck."
            },
            full = "Saved as a new deck. Grade each card as you go and it comes back when it is due.",
            waiting = "Play while you wait. Your material is read a part at a time " +
                "so each card is specific to it.",
            doneHint = "Nice work. The deck is waiting.",
            open = "Open deck",
        )
    }
}
