package com.tordetia.app.ui.editor

/** The outcome of a study edit. */
data class StudyEditReport(
    val kind: FollowUpKind,
    /** What happened, in plain language. */
    val headline: String,
    /** Specific findings, untruncated. */
    val corrections: List<String>,
    /** Whether the validator ran. */
    val checked: Boolean,
    /** Minor details kept apart from [headline]. */
    val notes: List<String> = emptyList(),
    /** Whether the edit can be undone. */
    val undoable: Boolean = false,
)
