package com.tordetia.app.data.settings

import androidx.datastore.preferences.core.MutablePreferences

// Moves the opened item to the front, drops its older entry and keeps at most 24.
internal fun MutablePreferences.recordOpen(
    kind: String,
    id: String,
    at: Long,
) {
    // A missing key reads as no entries, and any line that parse maps to null is dropped silently.
    val prev = (this[SettingsRepository.KEY_RECENT_OPENS] ?: "").lines().mapNotNull(RecentOpen.Companion::parse)
    val next = (listOf(RecentOpen(kind, id, at)) + prev.filterNot { it.kind == kind && it.id == id })
        .take(24)
        .joinToString("\n") { it.encode() }
    this[SettingsRepository.KEY_RECENT_OPENS] = next
}
