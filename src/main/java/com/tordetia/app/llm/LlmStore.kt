package com.tordetia.app.llm

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.tordetia.app.platform.PreferenceStores
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** Persisted LLM settings, backed by a single preferences DataStore. */
class LlmStore {

    val settings: Flow<LlmSettings> = llmDataStore.data.map { prefs ->
        // Every successfully-downloaded id is kept in a comma-separated set;
        // the single id in KEY_DOWNLOADED_ID is merged in as well.
        val raw = prefs[KEY_DOWNLOADED_IDS]
        // Entries are trimmed and blanks are dropped, so "a, b,,a" reads as {a, b}. An id that
        // contains a comma would split in two.
        val multi: Set<String> = raw?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.toSet() ?: emptySet()
        val legacy = prefs[KEY_DOWNLOADED_ID]
        // The single most-recent id counts as downloaded even when the set lacks it.
        val ids = if (legacy.isNullOrEmpty()) multi else multi + legacy
        LlmSettings(
            // Defaults to ON until the user turns it off.
            enabled = prefs[KEY_ENABLED] ?: true,
            selectedModelId = prefs[KEY_MODEL_ID] ?: LlmCatalog.MATERIALS_3.id,
            downloadedModelId = prefs[KEY_DOWNLOADED_ID] ?: ids.firstOrNull(),
            downloadedSha256 = prefs[KEY_DOWNLOADED_SHA]?.takeIf { it.isNotEmpty() },
            downloadedIds = ids,
            autoDownloadDone = prefs[KEY_AUTO_DOWNLOAD_DONE] ?: false,
        )
    }

    suspend fun current(): LlmSettings = settings.first()

    suspend fun setEnabled(enabled: Boolean) {
        llmDataStore.edit { it[KEY_ENABLED] = enabled }
    }

    suspend fun selectModel(id: String) {
        llmDataStore.edit { it[KEY_MODEL_ID] = id }
    }

    /** Marks that this install's one-time default-model auto-download has run. */
    suspend fun markAutoDownloadDone() {
        llmDataStore.edit { it[KEY_AUTO_DOWNLOAD_DONE] = true }
    }

    suspend fun markDownloaded(modelId: String, sha256: String?) {
        llmDataStore.edit { prefs ->
            prefs[KEY_DOWNLOADED_ID] = modelId
            // A null checksum is stored as "", which the read side maps back to null.
            prefs[KEY_DOWNLOADED_SHA] = sha256.orEmpty()
            // Append to the set of downloaded ids.
            val existing = prefs[KEY_DOWNLOADED_IDS]?.split(',')
                ?.map { it.trim() }?.filter { it.isNotEmpty() }?.toMutableSet()
                ?: mutableSetOf()
            // The set keeps a re-downloaded id from being listed twice.
            existing.add(modelId)
            prefs[KEY_DOWNLOADED_IDS] = existing.joinToString(",")
        }
    }

    suspend fun fingerprinted(): Set<String> =
        llmDataStore.data.first()[KEY_FINGERPRINTED] ?: emptySet()

    /**
     * Records [stamp] ("name:..."), replacing any earlier stamp that has the
     * same name before the first ':'.
     */
    suspend fun markFingerprinted(stamp: String) {
        llmDataStore.edit { prefs ->
            val name = stamp.substringBefore(':')
            val kept = (prefs[KEY_FINGERPRINTED] ?: emptySet())
                .filterNot { it.substringBefore(':') == name }
            prefs[KEY_FINGERPRINTED] = kept.toSet() + stamp
        }
    }

    /**
     * Removes [modelId] from the downloaded set. KEY_DOWNLOADED_ID and its
     * checksum are cleared only when they belong to [modelId].
     */
    suspend fun unmarkDownloaded(modelId: String) {
        llmDataStore.edit { prefs ->
            val remaining = prefs[KEY_DOWNLOADED_IDS]?.split(',')
                ?.map { it.trim() }?.filter { it.isNotEmpty() && it != modelId }
                ?: emptyList()
            // The key is removed when nothing remains, which reads back as an empty set.
            if (remaining.isEmpty()) {
                prefs.remove(KEY_DOWNLOADED_IDS)
            } else {
                prefs[KEY_DOWNLOADED_IDS] = remaining.joinToString(",")
            }
            val legacy = prefs[KEY_DOWNLOADED_ID]
            // When a different model was the most recent, its id and checksum stay.
            if (legacy == modelId) {
                prefs.remove(KEY_DOWNLOADED_ID)
                prefs.remove(KEY_DOWNLOADED_SHA)
            }
        }
    }

    /**
     * Forgets every prior download. Settings keep their enabled/model-selection
     * state; only the downloaded-model bookkeeping is reset.
     */
    suspend fun clearDownloaded() {
        // A single edit, so all three keys are cleared together or not at all.
        llmDataStore.edit { prefs ->
            prefs.remove(KEY_DOWNLOADED_ID)
            prefs.remove(KEY_DOWNLOADED_SHA)
            prefs.remove(KEY_DOWNLOADED_IDS)
        }
    }

    companion object {
        private val KEY_ENABLED = booleanPreferencesKey("on_device_ai_enabled")
        private val KEY_MODEL_ID = stringPreferencesKey("selected_model_id")
        private val KEY_DOWNLOADED_ID = stringPreferencesKey("downloaded_model_id")
        private val KEY_DOWNLOADED_SHA = stringPreferencesKey("downloaded_model_sha256")
        // Comma-separated set of model ids whose files successfully downloaded.
        // Distinct from KEY_DOWNLOADED_ID, which holds the most-recent one.
        private val KEY_DOWNLOADED_IDS = stringPreferencesKey("downloaded_model_ids")
        private val KEY_AUTO_DOWNLOAD_DONE = booleanPreferencesKey("auto_download_done")
        private val KEY_FINGERPRINTED = stringSetPreferencesKey("fingerprinted_files")
    }
}

/**
 * Backing store for the on-device AI settings, kept in its own preferences file.
 */
internal val llmDataStore: DataStore<Preferences> by lazy {
    // Lazy, so the preferences store is obtained only on first use.
    PreferenceStores.get("tordetia_llm")
}
