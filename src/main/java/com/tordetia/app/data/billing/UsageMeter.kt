package com.tordetia.app.data.billing

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Weekly usage meter. Counts the three metered actions and resets
 * every Monday.
 *
 * Persistence is a single tiny Preferences DataStore: one week-start
 * date plus three counters. The week rolls by comparing the stored
 * week with the current one.
 */
class UsageMeter(
    private val store: DataStore<Preferences>,
    /** Injectable clock; defaults to the system date. */
    val today: () -> LocalDate = { LocalDate.now() },
) {
    /** One week's usage counters. */
    data class Week(
        val start: LocalDate,
        val aiActions: Int,
        val uploads: Int,
        val flashcards: Int,
    ) {
        fun used(meter: Meter): Int = when (meter) {
            Meter.AI_ACTIONS -> aiActions
            Meter.UPLOADS -> uploads
            Meter.FLASHCARDS -> flashcards
        }

        /** The Monday the counters reset. */
        val resetsOn: LocalDate
            get() = start.plusWeeks(1)
    }

    /** Live view: the counters, but zeroed the moment a week elapses. */
    val week: Flow<Week> = store.data.map { prefs -> read(prefs) }

    /** One-shot read of this week's usage. */
    suspend fun current(): Week = read(store.data.first())

    /**
     * Count [amount] uses of [meter] against this week's allowance.
     */
    suspend fun add(meter: Meter, amount: Int = 1) {
        // Non-positive amounts are ignored; add never decrements.
        if (amount <= 0) return
        // edit runs read-modify-write as one transaction, so concurrent adds do not lose counts.
        store.edit { prefs ->
            val week = read(prefs)
            // Normalize the header even if the read rolled the week,
            // so the counter we add below lands on the week we display.
            prefs[KEY_WEEK] = week.start.toString()
            prefs[key(meter)] = week.used(meter) + amount
            // Carry the other counters forward untouched.
            Meter.entries.forEach { other ->
                if (other != meter) prefs[key(other)] = week.used(other)
            }
        }
    }

    /**
     * Return [amount] uses of [meter], never going below zero.
     *
     * Does nothing if the stored week is not the current one: the
     * counters have already reset, and subtracting would refund a
     * different week's usage.
     */
    suspend fun giveBack(meter: Meter, amount: Int = 1) {
        if (amount <= 0) return
        store.edit { prefs ->
            val week = read(prefs)
            // A missing header counts as stale too, so a fresh store ignores refunds instead of
            // writing a counter under no week.
            if (prefs[KEY_WEEK] != week.start.toString()) return@edit
            // Clamped at zero, so refunding more than was used leaves 0, not a negative count.
            prefs[key(meter)] = (week.used(meter) - amount).coerceAtLeast(0)
        }
    }

    private fun read(prefs: Preferences): Week {
        // today() is called on every read, so the week rolls at read time.
        val monday = weekStart(today())
        // A stored week other than this one means the counters are
        // stale — report zeros.
        val stored = prefs[KEY_WEEK]
        // Compares ISO date strings; a missing key (null) also reads as a new week with all zeros.
        if (stored != monday.toString()) {
            return Week(start = monday, aiActions = 0, uploads = 0, flashcards = 0)
        }
        return Week(
            start = monday,
            aiActions = prefs[KEY_AI] ?: 0,
            uploads = prefs[KEY_UPLOADS] ?: 0,
            flashcards = prefs[KEY_CARDS] ?: 0,
        )
    }

    // Must pair each Meter with the same counter that used() and read() use; both whens are
    // exhaustive, so a new Meter fails to compile until mapped here.
    private fun key(meter: Meter) = when (meter) {
        Meter.AI_ACTIONS -> KEY_AI
        Meter.UPLOADS -> KEY_UPLOADS
        Meter.FLASHCARDS -> KEY_CARDS
    }

    companion object {
        /**
         * These names are persisted; renaming one drops the stored value.
         */
        private val KEY_WEEK = stringPreferencesKey("week_start")
        private val KEY_AI = intPreferencesKey("ai_actions")
        private val KEY_UPLOADS = intPreferencesKey("uploads")
        private val KEY_CARDS = intPreferencesKey("flashcards")

        /** The Monday that starts [day]'s week (Monday-before-or-on-day). */
        fun weekStart(day: LocalDate): LocalDate =
            day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    }
}
