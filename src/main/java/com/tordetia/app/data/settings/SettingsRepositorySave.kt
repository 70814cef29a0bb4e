/*
 * Copies an AppSettings value into a preferences edit, writing one key per setting and overwriting
 * whatever each key held before.
 */
package com.tordetia.app.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.save(s: AppSettings) {
    // Base URL, API key, model and exam board are trimmed, so stray surrounding spaces are dropped
    // before storage.
    this[SettingsRepository.KEY_BASE_URL] = s.baseUrl.trim()
    this[SettingsRepository.KEY_API_KEY] = s.apiKey.trim()
    this[SettingsRepository.KEY_MODEL] = s.model.trim()
    // The system prompt is stored verbatim, keeping any leading or trailing whitespace.
    this[SettingsRepository.KEY_SYSTEM_PROMPT] = s.systemPrompt
    this[SettingsRepository.KEY_AUTO_ELEVATE_INK] = s.autoElevate
    this[SettingsRepository.KEY_EXAM_BOARD] = s.examBoard.trim()
    this[SettingsRepository.KEY_AP_ENABLED] = s.apEnabled
    this[SettingsRepository.KEY_SUPABASE_URL] = s.supabaseUrl
    this[SettingsRepository.KEY_SUPABASE_ANON_KEY] = s.supabaseAnonKey
    this[SettingsRepository.KEY_PAPER_STYLE] = s.paperStyle
    this[SettingsRepository.KEY_PAPER_TONE] = s.paperTone
}
