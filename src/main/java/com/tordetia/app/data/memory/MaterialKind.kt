package com.tordetia.app.data.memory

/** What kind of study material a source file is. */
enum class MaterialKind(val label: String, val promptHint: String) {
    LECTURE_NOTES("Lecture notes", "lecture notes from the student's course"),
    TEXTBOOK("Textbook", "a textbook chapter"),
    SPECIFICATION("Specification", "the exam board's specification (syllabus): each numbered point is something the student must know or be able to do"),
    PAST_PAPER("Past paper", "a past exam paper with its questions"),
    REVISION_GUIDE("Revision guide", "a revision guide"),
    OTHER("Other", "study material");

    companion object {
        /** The kind whose name matches the trimmed [raw] value, or null when none does. */
        fun fromStorage(raw: String): MaterialKind? = entries.find { it.name == raw.trim() }

        /**
         * Guess a kind from keywords in the file name.
         */
        fun guess(fileName: String): MaterialKind {
            val n = fileName.lowercase()
            return when {
                // Checks are tried in order, so a name containing "specification", "syllabus" or the
                // whole word "spec" counts as a specification even if it also names a past paper.
                listOf("specification", "syllabus").any { it in n }
                        || Regex("""(^|[^a-z])spec([^a-z]|$)""").containsMatchIn(n) -> SPECIFICATION
                // Whole-word match: a keyword must sit at an edge or next to a non-letter, so
                // "exam_1" matches but "example" does not.
                listOf("past paper", "past-paper", "pastpaper", "question paper", "qp",
                    "mark scheme", "markscheme", "exam").any { Regex("""(^|[^a-z])${Regex.escape(it)}([^a-z]|$)""").containsMatchIn(n) } ->
                    PAST_PAPER
                listOf("revision", "cgp", "guide").any { it in n } -> REVISION_GUIDE
                listOf("lecture", "slides", "week", "seminar", "lesson", "notes").any { it in n }
                        || n.endsWith(".pptx") -> LECTURE_NOTES
                listOf("textbook", "chapter", "book", "edition").any { it in n } -> TEXTBOOK
                else -> OTHER
            }
        }
    }
}
