package com.tordetia.app.llm

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

import com.tordetia.app.platform.PreferenceStores

/**
 * Backing store for the on-device AI settings, kept in its own preferences file.
 */
internal val llmDataStore: DataStore<Preferences> by lazy {
    // Lazy, so the preferences store is obtained only on first use.
    PreferenceStores.get("tordetia_llm")
}
