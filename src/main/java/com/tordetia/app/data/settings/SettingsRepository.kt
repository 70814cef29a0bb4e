package com.tordetia.app.data.settings

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

import com.tordetia.app.platform.PreferenceStores

// Preferences store for the app settings, created on first use.
private val dataStore: DataStore<Preferences> by lazy { PreferenceStores.get("tordetia_settings") }
