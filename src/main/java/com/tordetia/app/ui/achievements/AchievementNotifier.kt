package com.tordetia.app.ui.achievements

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.tordetia.app.data.analytics.Achievement
import com.tordetia.app.data.analytics.AchievementRepository
import com.tordetia.app.data.analytics.AnalyticsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class AchievementNotifier(
    private val analytics: AnalyticsRepository,
    private val achievements: AchievementRepository
) {
    // Compose-observable queue: the head is shown as a popup. Backed by a
    // SnapshotStateList so add/remove recompose observers.
    private val queue = mutableStateListOf<Achievement>()
    val current: Achievement?
        get() = queue.firstOrNull()

    /**
     * Observable count of successful dismiss actions.
     */
    var dismissals by mutableStateOf(0)
        private set

    fun dismissCurrent() {
        // The counter rises only when an item is actually removed; an empty queue changes nothing.
        if (queue.isNotEmpty()) {
            queue.removeAt(0)
            dismissals++
        }
    }

    /** Starts watching. On first ever subscription (no seen set stored) only
     *  the current unlocked ids are stored as a baseline; afterwards only ids
     *  that are unlocked now and absent from the seen set are enqueued. */
    fun watch(scope: CoroutineScope) {
        val flow =
            combine(
                analytics.observeContributions(),
                analytics.totalTimeMs,
                analytics.dailyTimeMap
            ) { contributions, totalTime, _ ->
                val stats =
                    try {
                        analytics.getStats()
                    } catch (e: Exception) {
                        // Stats could not be loaded: this emission is skipped,
                        // the collector keeps running.
                        return@combine null
                    }
                achievements.achievementsFor(stats, totalTime, contributions)
            }
        scope.launch {
            // Only the last list after 2 s with no new emission is checked, so a burst of
            // analytics updates yields one pass.
            flow.debounce(2_000L).collect { list ->
                if (list == null) return@collect
                val unlockedIds = list.filter { it.unlocked }.map { it.id }.toSet()
                val seen = achSeenStore.data.first()[KEY_SEEN]
                if (seen == null) {
                    // First-ever subscription: baseline only — never
                    // enqueue the initial unlocked set.
                    achSeenStore.edit { it[KEY_SEEN] = unlockedIds }
                    return@collect
                }
                val fresh = unlockedIds.filter { it !in seen }
                if (fresh.isEmpty()) return@collect
                achSeenStore.edit { it[KEY_SEEN] = (it[KEY_SEEN] ?: seen) + fresh }
                // Seen ids are stored before enqueueing. Example: seen {a}, unlocked {a, b, c}
                // gives fresh [b, c], stored {a, b, c}, and b then c are queued.
                fresh.forEach { id -> list.firstOrNull { it.id == id }?.let { queue.add(it) } }
            }
        }
    }

    /**
     * Out-of-band demo: enqueue a fixed sample unlock WITHOUT touching the
     * persisted set.
     */
    fun showDemoPopup() {
        // The demo id is never added to the seen set, so repeated calls queue it again each time.
        queue.add(
            Achievement(
                id = "__demo__",
                title = "Note Taker",
                description = "Create 10 pages",
                icon = "📝",
                unlocked = true,
                progress = 1f,
                progressText = ""
            )
        )
    }

    /**
     * Forget the persisted seen marks for [ids] so the next watcher pass sees
     * them as fresh unlocks.
     */
    suspend fun resetSeenFor(ids: Set<String>) {
        // With no stored set there is nothing to forget; returning here leaves the key absent, so
        // the next watcher pass still records a baseline instead of enqueueing.
        achSeenStore.edit { prefs ->
            val seen = prefs[KEY_SEEN] ?: return@edit
            prefs[KEY_SEEN] = seen - ids
        }
    }

    companion object {
        private val KEY_SEEN: Preferences.Key<Set<String>> =
            stringSetPreferencesKey("seen_ids")
    }
}
