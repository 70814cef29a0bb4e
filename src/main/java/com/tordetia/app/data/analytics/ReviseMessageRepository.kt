/*
 * Builds a short revise-today message from reading stats and unfinished goals, asking the AI
 * provider and falling back to fixed lines when that call fails. Both daily entry points read a
 * shared preferences store keyed by the local calendar date. They return the stored message when
 * it was written today and is not blank, and otherwise generate and store a new one.
 * lastMessageFlow streams the latest stored message.
 */
package com.tordetia.app.data.analytics

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.tordetia.app.ai.AiProvider
import com.tordetia.app.data.db.Goal
import com.tordetia.app.platform.PreferenceStores
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

// Preferences store for the daily revise message, created on first use.
private val reviseStore: DataStore<Preferences> by lazy { PreferenceStores.get("tordetia_revise") }

/**
 * Generates personalized "Revise Today" messages.
 * Caches the last message in DataStore (by calendar date) and regenerates it at most once per day.
 */
class ReviseMessageRepository(
    private val analytics: AnalyticsRepository,
    private val aiProvider: AiProvider
) {
    companion object {
        private val KEY_LAST_DATE = stringPreferencesKey("last_revise_date")
        /**
         * Within this class this key is only written in the same edit as KEY_CACHED, so both hold
         * the same text.
         */
        private val KEY_LAST_MSG = stringPreferencesKey("last_revise_msg")
        private val KEY_CACHED = stringPreferencesKey("cached_revise_msg")
    }

    /** Personalized nudge to revise today. */
    suspend fun getPersonalizedMessage(goals: List<Goal>): String {
        val stats = analytics.getStats()
        // A failure reading the total time is treated as zero so the prompt can still be built.
        val totalTime = try { analytics.totalTimeMs.first() } catch (e: Exception) { 0L }
        val timeStr = analytics.formatDuration(totalTime)
        val active = goals.filter { !it.isDone }
        // Each active goal becomes one dash line. Title "Algebra" with description "Ch 3" gives "-
        // Algebra: Ch 3", and a blank description drops the colon part.
        val goalsText = if (active.isEmpty()) "No active goals yet."
            else active.joinToString("\n") { "- ${it.title}${if (it.description.isBlank()) "" else ": ${it.description}"}" }

        val prompt = """
            You are Tordetia's revise coach. Write a short, warm, personalized nudge (2-3 sentences) telling the student to revise today.
            Keep it concise, motivating, and specific to their goals. No preamble, just the message.
            Student stats: ${stats.totalPages} pages, streak ${stats.currentStreak} days (longest ${stats.longestStreak}), time $timeStr, ${stats.totalWords} words.
            Goals:
            $goalsText
            If they have no goals, encourage them to set one. If streak is at risk, mention it.
        """.trimIndent()

        // Only success or failure of the returned Result matters here. A failure switches to the
        // fixed lines below.
        val result = aiProvider.elevate("Goals:\n$goalsText\nStats: streak ${stats.currentStreak}, pages ${stats.totalPages}", prompt)
        val msg = result.getOrElse {
            // Fallback when generation fails: craft a reasonable personalized line
            when {
                // This branch is checked first, so with no active goals the streak is ignored. The
                // later branches can safely call active.first().
                active.isEmpty() -> "Hey — set a goal and revise one page today to start your streak!"
                stats.currentStreak == 0 -> "Your streak is at 0 — revise '${active.first().title}' for 10 minutes to reignite it 🔥"
                else -> "Streak ${stats.currentStreak}d — keep it alive! Revise '${active.first().title}' today — 15 minutes is enough."
            }
        }
        // Both generated and fallback text are trimmed, then cut to 280 characters, so a
        // 300-character reply loses its last 20.
        return msg.trim().take(280)
    }

    /** Regenerates at most once per calendar day. Returns cached or fresh message. */
    suspend fun refreshDaily(goals: List<Goal>): String {
        // The date is an ISO yyyy-MM-dd string compared as text. Passing local midnight or
        // changing the device zone yields a new key and forces regeneration.
        val today = LocalDate.now(ZoneId.systemDefault()).toString()
        val prefs = reviseStore.data.first()
        val lastDate = prefs[KEY_LAST_DATE]
        val cached = prefs[KEY_CACHED]
        // A blank or missing cached message is regenerated even when the stored date is today.
        if (lastDate == today && !cached.isNullOrBlank()) return cached
        val msg = getPersonalizedMessage(goals)
        // All three keys are written in one edit, so the date and message cannot get out of step.
        reviseStore.edit {
            it[KEY_LAST_DATE] = today
            it[KEY_CACHED] = msg
            it[KEY_LAST_MSG] = msg
        }
        return msg
    }

    /** Returns cached message (generating if none for today). */
    suspend fun getCachedOrGenerate(goals: List<Goal>): String {
        val prefs = reviseStore.data.first()
        val cached = prefs[KEY_CACHED]
        val lastDate = prefs[KEY_LAST_DATE]
        val today = LocalDate.now(ZoneId.systemDefault()).toString()
        if (!cached.isNullOrBlank() && lastDate == today) return cached
        // On a miss refreshDaily reads the store and repeats the same date check before
        // generating.
        return refreshDaily(goals)
    }

    /**
     * Emits an empty string until a message has first been stored.
     */
    val lastMessageFlow: Flow<String> =
        reviseStore.data.map { it[KEY_LAST_MSG] ?: "" }
}
