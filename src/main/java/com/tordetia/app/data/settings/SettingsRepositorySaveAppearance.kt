/*
 * Stores the appearance string as given, replacing any earlier saved value.
 */
package com.tordetia.app.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveAppearance(appearance: String) {
    this[SettingsRepository.KEY_APPEARANCE] = appearance
}
