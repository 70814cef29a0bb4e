package com.tordetia.app.data.auth

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import com.tordetia.app.platform.PreferenceStores

/**
 * The AI access key and its email. Created on first access, then reused.
 */
internal val entitlementDataStore: DataStore<Preferences> by lazy { PreferenceStores.get("tordetia_entitlement") }
