package com.tordetia.app.data.settings

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import com.tordetia.app.platform.PreferenceStores

/**
 * Created on first access, then reused by every caller in this module.
 */
internal val profileDataStore: DataStore<Preferences> by lazy { PreferenceStores.get("tordetia_profile") }
