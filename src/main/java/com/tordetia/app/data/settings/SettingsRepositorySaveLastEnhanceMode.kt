/*
 * Saves the latest enhance style string under the last-enhance-mode key, replacing the old one.
 */
package com.tordetia.app.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveLastEnhanceMode(style: String) {
    this[SettingsRepository.KEY_LAST_ENHANCE_MODE] = style
}
