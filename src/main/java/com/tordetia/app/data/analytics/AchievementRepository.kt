/*
 * Turns analytics stats, in-app time in milliseconds and per-day contribution counts into a fixed
 * list of eighteen achievements, rebuilt from scratch on every call. observeAchievements feeds the
 * latest values of three flows into the shared builder, while getAchievements and achievementsFor
 * run the same builder once on values the caller already holds. Each entry compares one measured
 * value against a target, so the entries differ only in which value and which target they use.
 */
package com.tordetia.app.data.analytics

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * Holds no mutable state, so every call builds a fresh list, and results depend only on the
 * arguments.
 */
class AchievementRepository(private val analytics: AnalyticsRepository) {
    /**
     * combine emits nothing until each of the three flows has emitted at least once. After that it
     * rebuilds the whole list whenever any one of them emits, using the latest value of the other
     * two.
     */
    fun observeAchievements(
        statsFlow: Flow<AnalyticsStats>,
        timeMsFlow: Flow<Long>,
        contributionsFlow: Flow<List<DailyContribution>>
    ): Flow<List<Achievement>> =
        combine(statsFlow, timeMsFlow, contributionsFlow) { stats, timeMs, contributions ->
            buildList(stats, timeMs, contributions)
        }

    /**
     * Gives the same result as achievementsFor. It computes directly from the given values and
     * does not read any flow.
     */
    suspend fun getAchievements(
        stats: AnalyticsStats,
        timeMs: Long,
        contributions: List<DailyContribution>
    ): List<Achievement> = buildList(stats, timeMs, contributions)

    /**
     * Every entry sets unlocked to value >= target and progress to value / target clamped to 0..1,
     * so progress reaches 1 exactly when unlocked. progressText is not clamped: with 15 pages,
     * ten_notes shows progress 1.0 but text "15/10", and with 7 pages it shows 0.7 and "7/10".
     */
    private fun buildList(
        stats: AnalyticsStats,
        timeMs: Long,
        contributions: List<DailyContribution>
    ): List<Achievement> {
        // Page count drives all four page tiers: 1, 10, 50 and 100.
        val totalNotes = stats.totalPages
        val words = stats.totalWords
        val streak = stats.currentStreak
        val longest = stats.longestStreak
        // Converts milliseconds to fractional hours, for example 5,400,000 ms gives 1.5.
        val hours = timeMs.toDouble() / 3_600_000.0
        // Counts only days with at least one contribution, so the result can never exceed the
        // number of entries in the list passed in.
        val activeDays = contributions.count { it.count > 0 }
        // An empty contributions list gives 0, so burst_5 stays locked at 0/5.
        val maxInDay = contributions.maxOfOrNull { it.count } ?: 0

        // streak_3 and streak_7 use the larger of the current and longest streak, so a broken
        // streak still counts. With a current streak of 2 and a longest of 5, streak_3 unlocks,
        // and streak_7 shows about 0.71 and "5/7". streak_30 uses only the longest streak. The
        // time entries format hours to one decimal in the default locale, so 1.5 hours shows
        // "1.5/10h" with progress 0.15.
        return listOf(
            Achievement(
                id = "first_note",
                title = "First Step",
                description = "Create your first page",
                icon = "\ud83c\udf31",
                unlocked = totalNotes >= 1,
                progress = if (totalNotes >= 1) 1f else 0f,
                progressText = "$totalNotes/1"
            ),
            Achievement(
                id = "ten_notes",
                title = "Note Taker",
                description = "Create 10 pages",
                icon = "\ud83d\udcdd",
                unlocked = totalNotes >= 10,
                progress = (totalNotes / 10f).coerceIn(0f, 1f),
                progressText = "$totalNotes/10"
            ),
            Achievement(
                id = "fifty_notes",
                title = "Prolific",
                description = "Create 50 pages",
                icon = "\ud83d\udcda",
                unlocked = totalNotes >= 50,
                progress = (totalNotes / 50f).coerceIn(0f, 1f),
                progressText = "$totalNotes/50"
            ),
            Achievement(
                id = "hundred_notes",
                title = "Librarian",
                description = "Create 100 pages",
                icon = "\ud83c\udfdb\ufe0f",
                unlocked = totalNotes >= 100,
                progress = (totalNotes / 100f).coerceIn(0f, 1f),
                progressText = "$totalNotes/100"
            ),
            Achievement(
                id = "words_1k",
                title = "Wordsmith",
                description = "Write 1,000 words",
                icon = "\u270d\ufe0f",
                unlocked = words >= 1000,
                progress = (words / 1000f).coerceIn(0f, 1f),
                progressText = "$words/1,000"
            ),
            Achievement(
                id = "words_10k",
                title = "Author",
                description = "Write 10,000 words",
                icon = "\ud83d\udcd6",
                unlocked = words >= 10_000,
                progress = (words / 10_000f).coerceIn(0f, 1f),
                progressText = "$words/10,000"
            ),
            Achievement(
                id = "links_5",
                title = "Connector",
                description = "Create 5 wiki links",
                icon = "\ud83d\udd17",
                unlocked = stats.totalWikilinks >= 5,
                progress = (stats.totalWikilinks / 5f).coerceIn(0f, 1f),
                progressText = "${stats.totalWikilinks}/5"
            ),
            Achievement(
                id = "links_20",
                title = "Web Weaver",
                description = "Create 20 wiki links",
                icon = "\ud83d\udd78\ufe0f",
                unlocked = stats.totalWikilinks >= 20,
                progress = (stats.totalWikilinks / 20f).coerceIn(0f, 1f),
                progressText = "${stats.totalWikilinks}/20"
            ),
            Achievement(
                id = "streak_3",
                title = "Streak Starter",
                description = "3 day streak",
                icon = "\ud83d\udd25",
                unlocked = streak >= 3 || longest >= 3,
                progress = (streak.coerceAtLeast(longest) / 3f).coerceIn(0f, 1f),
                progressText = "${streak.coerceAtLeast(longest)}/3"
            ),
            Achievement(
                id = "streak_7",
                title = "Week Warrior",
                description = "7 day streak",
                icon = "\u26a1",
                unlocked = streak >= 7 || longest >= 7,
                progress = (streak.coerceAtLeast(longest) / 7f).coerceIn(0f, 1f),
                progressText = "${streak.coerceAtLeast(longest)}/7"
            ),
            Achievement(
                id = "streak_30",
                title = "Monthly Master",
                description = "30 day streak",
                icon = "\ud83c\udfc6",
                unlocked = longest >= 30,
                progress = (longest / 30f).coerceIn(0f, 1f),
                progressText = "$longest/30"
            ),
            Achievement(
                id = "active_7",
                title = "Regular",
                description = "Active 7 different days",
                icon = "\ud83d\udcc5",
                unlocked = activeDays >= 7,
                progress = (activeDays / 7f).coerceIn(0f, 1f),
                progressText = "$activeDays/7"
            ),
            Achievement(
                id = "active_30",
                title = "Dedicated",
                description = "Active 30 different days",
                icon = "\ud83d\uddd3\ufe0f",
                unlocked = activeDays >= 30,
                progress = (activeDays / 30f).coerceIn(0f, 1f),
                progressText = "$activeDays/30"
            ),
            Achievement(
                id = "burst_5",
                title = "Burst",
                description = "5 notes in one day",
                icon = "\ud83d\udca5",
                unlocked = maxInDay >= 5,
                progress = (maxInDay / 5f).coerceIn(0f, 1f),
                progressText = "$maxInDay/5"
            ),
            Achievement(
                id = "time_1h",
                title = "Focused",
                description = "Spend 1 hour in app",
                icon = "\u23f1\ufe0f",
                unlocked = hours >= 1.0,
                progress = (hours / 1.0).toFloat().coerceIn(0f, 1f),
                progressText = "%.1f/1h".format(hours)
            ),
            Achievement(
                id = "time_10h",
                title = "Deep Work",
                description = "Spend 10 hours in app",
                icon = "\u231b",
                unlocked = hours >= 10.0,
                progress = (hours / 10.0).toFloat().coerceIn(0f, 1f),
                progressText = "%.1f/10h".format(hours)
            ),
            Achievement(
                id = "time_50h",
                title = "Scholar",
                description = "Spend 50 hours in app",
                icon = "\ud83c\udf93",
                unlocked = hours >= 50.0,
                progress = (hours / 50.0).toFloat().coerceIn(0f, 1f),
                progressText = "%.1f/50h".format(hours)
            ),
            Achievement(
                id = "notebooks_3",
                title = "Organizer",
                description = "Create 3 notebooks",
                icon = "\ud83d\uddc2\ufe0f",
                unlocked = stats.notebookCount >= 3,
                progress = (stats.notebookCount / 3f).coerceIn(0f, 1f),
                progressText = "${stats.notebookCount}/3"
            )
        )
    }

    /**
     * A non-suspending twin of getAchievements, for callers outside a coroutine.
     */
    fun achievementsFor(
        stats: AnalyticsStats,
        timeMs: Long,
        contributions: List<DailyContribution>
    ): List<Achievement> = buildList(stats, timeMs, contributions)
}
