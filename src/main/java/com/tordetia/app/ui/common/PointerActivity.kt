package com.tordetia.app.ui.common

/**
 * Holds the time of the most recent pointer press, in epoch milliseconds.
 */
object PointerActivity {
    /**
     * Volatile so a press recorded on one thread is seen elsewhere.
     */
    @Volatile
    var lastPressAt: Long = 0L

    /** Whether a press happened within the last [withinMs] milliseconds. */
    fun recentlyPressed(withinMs: Long = 400L): Boolean =
        System.currentTimeMillis() - lastPressAt < withinMs
}
