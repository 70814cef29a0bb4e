package com.tordetia.app.data.settings

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import com.tordetia.app.platform.PreferenceStores
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// Preferences store for the app settings, created on first use.
private val dataStore: DataStore<Preferences> by lazy { PreferenceStores.get("tordetia_settings") }

/**
 * The app settings and the small UI preferences remembered between runs, on the
 * `tordetia_settings` store. Unset keys read as the defaults below.
 */
class SettingsRepository {

    val settings: Flow<AppSettings> = dataStore.data.map { prefs ->
        // Each unset key falls back to the first-run value AppSettings() holds.
        val d = AppSettings()
        AppSettings(
            baseUrl = prefs[KEY_BASE_URL] ?: d.baseUrl,
            apiKey = prefs[KEY_API_KEY] ?: d.apiKey,
            model = prefs[KEY_MODEL] ?: d.model,
            systemPrompt = prefs[KEY_SYSTEM_PROMPT] ?: d.systemPrompt,
            autoElevate = prefs[KEY_AUTO_ELEVATE_INK] ?: d.autoElevate,
            examBoard = prefs[KEY_EXAM_BOARD] ?: d.examBoard,
            apEnabled = prefs[KEY_AP_ENABLED] ?: d.apEnabled,
            supabaseUrl = prefs[KEY_SUPABASE_URL] ?: d.supabaseUrl,
            supabaseAnonKey = prefs[KEY_SUPABASE_ANON_KEY] ?: d.supabaseAnonKey,
            paperStyle = prefs[KEY_PAPER_STYLE] ?: d.paperStyle,
            paperTone = prefs[KEY_PAPER_TONE] ?: d.paperTone,
        )
    }

    /** The stored [com.tordetia.app.data.Appearance] name; "" when never chosen. */
    val appearance: Flow<String> = dataStore.data.map { it[KEY_APPEARANCE] ?: "" }

    val reducedMotion: Flow<Boolean> = dataStore.data.map { it[KEY_REDUCED_MOTION] ?: false }

    val hasPen: Flow<Boolean> = dataStore.data.map { it[KEY_HAS_PEN] ?: false }

    val lastWritingMode: Flow<String> = dataStore.data.map { it[KEY_LAST_WRITING_MODE] ?: "" }

    val lastEnhanceMode: Flow<String> = dataStore.data.map { it[KEY_LAST_ENHANCE_MODE] ?: "" }

    val lastAiApplyMode: Flow<String> = dataStore.data.map { it[KEY_LAST_AI_APPLY_MODE] ?: "" }

    val docWidth: Flow<String> = dataStore.data.map { value ->
        // Emits once per store snapshot, even when only other keys changed. An unset key emits "",
        // the same as a stored empty value.
        value[KEY_DOC_WIDTH] ?: ""
    }

    val sectionView: Flow<String> = dataStore.data.map { value ->
        // Emits once per store snapshot, even when only other keys changed. An unset key emits "",
        // the same as a stored empty value.
        value[KEY_SECTION_VIEW] ?: ""
    }

    /** Most recent first, as [recordOpen] keeps them. */
    val recentOpens: Flow<List<RecentOpen>> = dataStore.data.map { prefs ->
        (prefs[KEY_RECENT_OPENS] ?: "").lines().mapNotNull(RecentOpen.Companion::parse)
    }

    suspend fun save(s: AppSettings) {
        dataStore.edit { it.save(s) }
    }

    suspend fun saveAppearance(appearance: String) {
        dataStore.edit { it.saveAppearance(appearance) }
    }

    suspend fun saveReducedMotion(reduced: Boolean) {
        dataStore.edit { it.saveReducedMotion(reduced) }
    }

    suspend fun saveHasPen(on: Boolean) {
        dataStore.edit { it.saveHasPen(on) }
    }

    suspend fun saveLastWritingMode(mode: String) {
        dataStore.edit { it.saveLastWritingMode(mode) }
    }

    suspend fun saveLastEnhanceMode(style: String) {
        dataStore.edit { it.saveLastEnhanceMode(style) }
    }

    suspend fun saveLastAiApplyMode(mode: String) {
        dataStore.edit { it.saveLastAiApplyMode(mode) }
    }

    suspend fun saveDocWidth(mode: String) {
        dataStore.edit { it.saveDocWidth(mode) }
    }

    suspend fun saveSectionView(mode: String) {
        dataStore.edit { it.saveSectionView(mode) }
    }

    /** Puts [kind]/[id] at the front of [recentOpens], stamped now. */
    suspend fun recordOpen(kind: String, id: String) {
        dataStore.edit { it.recordOpen(kind, id, System.currentTimeMillis()) }
    }

    companion object {
        /** The persona and format rules every elevation starts from. */
        val DEFAULT_SYSTEM_PROMPT = """
            You are Tordetia, a study assistant that turns a student's rough notes into clear,
            well-organised revision notes.
            Keep every fact the student wrote and add nothing they did not write.
            Fix spelling and grammar, join fragments into full sentences, and group related points
            under short headings with bullet lists where that helps.
            Reply with the finished notes only: no preamble and no commentary.
        """.trimIndent()

        /** The boards offered in the exam-board picker; any other stored name is a custom one. */
        val EXAM_BOARDS = listOf("AQA", "Edexcel", "OCR", "WJEC", "CCEA")

        /**
         * These key strings are what is stored, so renaming one orphans existing values.
         */
        val KEY_BASE_URL = stringPreferencesKey("base_url")
        val KEY_API_KEY = stringPreferencesKey("api_key")
        val KEY_MODEL = stringPreferencesKey("model")
        val KEY_SYSTEM_PROMPT = stringPreferencesKey("system_prompt")
        val KEY_AUTO_ELEVATE_INK = booleanPreferencesKey("auto_elevate_ink")
        val KEY_EXAM_BOARD = stringPreferencesKey("exam_board")
        val KEY_AP_ENABLED = booleanPreferencesKey("ap_enabled")
        val KEY_SUPABASE_URL = stringPreferencesKey("supabase_url")
        val KEY_SUPABASE_ANON_KEY = stringPreferencesKey("supabase_anon_key")
        val KEY_PAPER_STYLE = stringPreferencesKey("paper_style")
        val KEY_PAPER_TONE = stringPreferencesKey("paper_tone")
        val KEY_APPEARANCE = stringPreferencesKey("appearance")
        val KEY_DOC_WIDTH = stringPreferencesKey("doc_width")
        val KEY_HAS_PEN = booleanPreferencesKey("has_pen")
        val KEY_LAST_AI_APPLY_MODE = stringPreferencesKey("last_ai_apply_mode")
        val KEY_LAST_ENHANCE_MODE = stringPreferencesKey("last_enhance_mode")
        val KEY_LAST_WRITING_MODE = stringPreferencesKey("last_writing_mode")
        val KEY_REDUCED_MOTION = booleanPreferencesKey("reduced_motion")
        val KEY_SECTION_VIEW = stringPreferencesKey("section_view")
        val KEY_RECENT_OPENS = stringPreferencesKey("recent_opens")
    }
}
