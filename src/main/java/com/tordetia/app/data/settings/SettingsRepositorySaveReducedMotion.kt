/*
 * Stores the reduced-motion flag as a boolean, replacing whatever was saved before.
 */
package com.tordetia.app.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveReducedMotion(reduced: Boolean) {
    this[SettingsRepository.KEY_REDUCED_MOTION] = reduced
}
