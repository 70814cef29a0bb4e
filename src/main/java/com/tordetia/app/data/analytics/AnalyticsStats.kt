package com.tordetia.app.data.analytics

import java.time.LocalDate

/**
 * Library totals and writing streaks over live pages. The no-argument form is the empty library.
 */
data class AnalyticsStats(
    val totalPages: Int = 0,
    val totalWords: Int = 0,
    val totalWikilinks: Int = 0,
    val currentStreak: Int = 0,
    val longestStreak: Int = 0,
    val notebookCount: Int = 0,
    val sectionCount: Int = 0,
    val avgWordsPerPage: Int = 0,
    /** The day with the most page edits, or null with no pages. */
    val mostActiveDay: LocalDate? = null,
    val mostActiveDayCount: Int = 0,
)
