/*
 * Derives writing statistics and a 365-day activity heatmap from the page, notebook and section
 * tables, and tracks foreground time in a preferences store. observeContributions re-buckets pages
 * by local date on every emission of live pages. getStats reads the tables once and passes them to
 * computeStats. Time tracking needs a fixed order of calls: onForeground records a start time,
 * then onBackground adds the elapsed time to a running total and a per-day JSON map, and clears
 * the start. totalTimeMs and dailyTimeMap expose those stored values as flows.
 */
package com.tordetia.app.data.analytics

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import com.tordetia.app.data.db.AppDatabase
import com.tordetia.app.data.db.Page
import com.tordetia.app.platform.PreferenceStores
import com.tordetia.app.util.StreakMath

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

import org.json.JSONObject

/**
 * Top-level and lazy, so all instances share one store, obtained on first access.
 */
private val analyticsStore: DataStore<Preferences> by lazy {
    PreferenceStores.get("tordetia_analytics")
}

/**
 * Splits on runs of whitespace, so "a  b\nc" gives three pieces.
 */
private val WHITESPACE = Regex("\\s+")
/**
 * Matches [[...]] with at least one character inside and no ']' in it. "[[Home]] [[x]]" counts 2,
 * and "[[]]" counts 0.
 */
private val WIKI_LINK = Regex("\\[\\[([^\\]]+)\\]\\]")

class AnalyticsRepository(private val db: AppDatabase) {

    companion object {
        // Key Constants
        private val KEY_TOTAL_TIME = longPreferencesKey("total_time_ms")
        /**
         * Holds a JSON object mapping ISO date strings to milliseconds spent on that date.
         */
        private val KEY_DAILY_TIME_JSON = stringPreferencesKey("daily_time_json")
        /**
         * Present only between onForeground and onBackground.
         */
        private val KEY_LAST_START = longPreferencesKey("last_start_ms")
    }

    // Reactive activity flow for heatmap
    fun observeContributions(): Flow<List<DailyContribution>> =
        db.pageDao().observeLive().map { pages ->
            val byDay = mutableMapOf<LocalDate, Int>()
            // Day boundaries follow the device time zone, so a change of zone moves pages into
            // different buckets.
            val zone = ZoneId.systemDefault()
            pages.forEach { page ->
                val updatedDate = Instant.ofEpochMilli(page.updatedAt).atZone(zone).toLocalDate()
                // A page adds one to its update day, and one more to its creation day when that
                // day differs. Only the latest update is known, so earlier edits leave no trace.
                byDay[updatedDate] = (byDay[updatedDate] ?: 0) + 1
                val createdDate = Instant.ofEpochMilli(page.createdAt).atZone(zone).toLocalDate()
                if (createdDate != updatedDate) {
                    byDay[createdDate] = (byDay[createdDate] ?: 0) + 1
                }
            }
            val today = LocalDate.now(zone)
            (0 until 365).map { daysAgo ->
                val date = today.minusDays((364 - daysAgo).toLong())
                val count = byDay[date] ?: 0
                DailyContribution(date = date, count = count, level = levelFor(count))
            }
        }

    // Walks the pages once, collecting word and link counts plus the set of update days. It then
    // derives the current and longest streaks and the busiest day from those results.
    private fun computeStats(pages: List<Page>, notebooks: Int, sections: Int): AnalyticsStats {
        var words = 0
        var links = 0
        val editDays = mutableSetOf<Long>()
        val dayCounts = mutableMapOf<LocalDate, Int>()
        val zone = ZoneId.systemDefault()

        // Single iteration over pages to find stats
        pages.forEach { p ->
            if (p.bodyContent.isNotBlank()) {
                // Leading whitespace yields an empty first piece, which the filter drops: " a b"
                // counts 2.
                words += p.bodyContent.split(WHITESPACE).count { it.isNotBlank() }
            }
            // Links are counted in body, while words are counted in bodyContent.
            links += WIKI_LINK.findAll(p.body).count()
            val d = Instant.ofEpochMilli(p.updatedAt).atZone(zone).toLocalDate()
            // Only each page's last update day enters the streak data.
            editDays.add(d.toEpochDay())
            dayCounts[d] = (dayCounts[d] ?: 0) + 1
        }

        val today = LocalDate.now(zone).toEpochDay()

        // Streak math
        val streak = StreakMath.streak(editDays, today)

        // Longest streak calculation
        val sortedDays = editDays.sorted()
        // Finds the longest run of consecutive epoch days. Days {10, 11, 12, 15, 16} give runs of
        // 3 and 2, so the result is 3. An empty set gives 0.
        var longest = 0
        var current = 0
        var prev: Long? = null
        for (day in sortedDays) {
            current = if (prev != null && day == prev + 1) current + 1 else 1
            if (current > longest) longest = current
            prev = day
        }

        // A tie keeps the first day inserted, because mutableMapOf preserves insertion order. With
        // no pages the result is null, so the count becomes 0.
        val mostActive = dayCounts.maxByOrNull { it.value }

        return AnalyticsStats(
            totalPages = pages.size,
            totalWords = words,
            totalWikilinks = links,
            currentStreak = streak,
            longestStreak = longest,
            notebookCount = notebooks,
            sectionCount = sections,
            avgWordsPerPage = if (pages.isEmpty()) 0 else words / pages.size,
            mostActiveDay = mostActive?.key,
            mostActiveDayCount = mostActive?.value ?: 0
        )
    }

    // One-shot rather than reactive. Notebooks and sections with a deletedAt value are left out of
    // the counts.
    suspend fun getStats(): AnalyticsStats {
        val pages = db.pageDao().getAllLive()
        val notebooks = db.notebookDao().getAll().count { it.deletedAt == null }
        val sections = db.sectionDao().getAll().count { it.deletedAt == null }
        return computeStats(pages, notebooks, sections)
    }

    // App Time Tracking logic via analyticsStore (Preferences)
    val totalTimeMs: Flow<Long> = analyticsStore.data.map { prefs -> prefs[KEY_TOTAL_TIME] ?: 0L }

    // Malformed stored JSON yields an empty map rather than an error.
    val dailyTimeMap: Flow<Map<String, Long>> = analyticsStore.data.map { prefs ->
        val json = prefs[KEY_DAILY_TIME_JSON] ?: "{}"
        parseDailyJson(json)
    }

    suspend fun onForeground() {
        // Overwrites any earlier start, so calling this twice without onBackground discards the
        // first start.
        analyticsStore.edit { prefs ->
            prefs[KEY_LAST_START] = System.currentTimeMillis()
        }
    }

    suspend fun onBackground() {
        val now = System.currentTimeMillis()
        analyticsStore.edit { prefs ->
            val start = prefs[KEY_LAST_START] ?: now // if never started, duration = 0
            // A clock moved backwards clamps to 0, and sessions longer than 8 hours are capped at
            // 28,800,000 ms.
            val duration = (now - start).coerceAtLeast(0L).coerceAtMost(8 * 3600 * 1000L) // Cap at 8h

            // Ignore very short sessions (< 1 second)
            if (duration < 1000) {
                // Clearing the start stops a repeated onBackground from counting the same session
                // again.
                prefs.remove(KEY_LAST_START)
                return@edit
            }

            // Update Total Time
            val currentTotal = (prefs[KEY_TOTAL_TIME] ?: 0L) + duration
            prefs[KEY_TOTAL_TIME] = currentTotal

            val zone = ZoneId.systemDefault()
            val startDate = Instant.ofEpochMilli(start).atZone(zone).toLocalDate()
            val endDate = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()

            val currentDailyJson = prefs[KEY_DAILY_TIME_JSON] ?: "{}"
            val dailyMap = parseDailyJson(currentDailyJson).toMutableMap()

            if (startDate == endDate) {
                // Single day tracking
                val keyStr = endDate.toString()
                dailyMap[keyStr] = (dailyMap[keyStr] ?: 0L) + duration
            } else {
                // Spanning multiple days (crossed midnight)
                var currentStart = now - duration
                // Splits the session at each local midnight. For example, 23:30 to 00:45 adds 30
                // minutes to the first day and 45 to the next. The split covers only the capped
                // duration, ending at now.
                while (currentStart < now) {
                    val day = Instant.ofEpochMilli(currentStart).atZone(zone).toLocalDate()
                    // atStartOfDay(zone) gives the real local midnight, which keeps day splits
                    // correct on daylight-saving days.
                    val nextMidnight = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
                    val currentEnd = minOf(nextMidnight, now)
                    val dayDuration = currentEnd - currentStart

                    val keyStr = day.toString()
                    dailyMap[keyStr] = (dailyMap[keyStr] ?: 0L) + dayDuration
                    currentStart = currentEnd
                }
            }

            // Clean up old map days (keep last 90 days)
            if (dailyMap.size > 90) {
                // ISO date strings sort in the same order as the dates themselves, so the oldest
                // keys are removed first. With 93 entries, the 3 oldest go.
                val sortedKeys = dailyMap.keys.sorted()
                val removeCount = dailyMap.size - 90
                for (i in 0 until removeCount) {
                    dailyMap.remove(sortedKeys[i])
                }
            }

            prefs[KEY_DAILY_TIME_JSON] = JSONObject(dailyMap).toString()
            // Clears the start so the next session begins only after onForeground is called again.
            prefs.remove(KEY_LAST_START)
        }
    }

    // Maps 0 to 0, 1 to 1, 2–3 to 2, 4–6 to 3, and 7 or more to 4.
    private fun levelFor(count: Int): Int = when {
        count == 0 -> 0
        count <= 1 -> 1
        count <= 3 -> 2
        count <= 6 -> 3
        else -> 4
    }

    private fun parseDailyJson(json: String): Map<String, Long> {
        return try {
            val obj = JSONObject(json)
            val map = mutableMapOf<String, Long>()
            // Non-numeric values become 0 through optLong.
            obj.keys().forEach { key -> map[key] = obj.optLong(key, 0L) }
            map
        } catch (e: Exception) {
            // Any parse failure drops all stored daily data from the returned map.
            emptyMap()
        }
    }

    fun formatDuration(ms: Long): String {
        // Truncates to whole minutes: 5,430,000 ms gives "1h 30m", 3,600,000 ms gives "1h", and
        // under a minute gives "0m".
        val totalMinutes = ms / 1000 / 60
        val hours = totalMinutes / 60
        val minutes = totalMinutes % 60
        return if (hours == 0L) "${minutes}m" else if (minutes == 0L) "${hours}h" else "${hours}h ${minutes}m"
    }
}
