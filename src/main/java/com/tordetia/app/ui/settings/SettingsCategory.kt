/*
 * Enumerates the Settings categories, each paired with a title string.
 */
package com.tordetia.app.ui.settings

/** One Settings category. */
internal enum class SettingsCategory(val title: String) {
    /**
     * Entry order sets each ordinal and the values() order, so reordering or inserting entries
     * changes both.
     */
    PROFILE("Profile"),
    PLAN("Plan"),
    EXPLAIN("Explain"),
    EXAM("Exam profile"),
    PAPER("Paper"),
    MATERIALS("Materials"),
    ON_DEVICE_AI("On-device AI"),
    PEN("Pen"),
    AI("AI"),
    BACKUP("Backup & sync"),
    ACCOUNT("Account"),
    ACCESSIBILITY("Appearance & accessibility"),
    LEGAL("Privacy & terms"),
    DEVELOPER("Developer options"),
}
