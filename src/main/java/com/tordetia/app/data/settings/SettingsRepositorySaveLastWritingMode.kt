/*
 * Saves the latest writing mode string, overwriting the earlier stored value.
 */
package com.tordetia.app.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveLastWritingMode(mode: String) {
    this[SettingsRepository.KEY_LAST_WRITING_MODE] = mode
}
