package com.tordetia.app.util

/**
 * Streak math over epoch-day longs.
 */
object StreakMath {
    /**
     * Consecutive edited days from today walking back. Today not yet edited is not a loss —
     * start counting from yesterday instead of zeroing.
     */
    fun streak(editDays: Set<Long>, todayEpochDay: Long): Int {
        if (editDays.isEmpty()) return 0
        // An unedited today starts the count at yesterday: edits on days 8 and 9 with today 10
        // give 2.
        var day = if (todayEpochDay in editDays) todayEpochDay else todayEpochDay - 1
        var n = 0
        while (day in editDays) {
            n++
            day--
        }
        return n
    }
}
