package com.tordetia.app.data.analytics

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

import com.tordetia.app.platform.PreferenceStores

private val analyticsStore: DataStore<Preferences> by lazy {
    PreferenceStores.get("tordetia_analytics")
}

private val WHITESPACE = Regex("\\s+")
/**
 * Captures the text between double brackets. An empty pair does not match.
 */
private val WIKI_LINK = Regex("\\[\\[([^\\]]+)\\]\\]")
