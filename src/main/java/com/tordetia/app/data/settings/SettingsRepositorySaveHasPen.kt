/*
 * Records the has-pen flag as a boolean, overwriting the previous value.
 */
package com.tordetia.app.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveHasPen(on: Boolean) {
    this[SettingsRepository.KEY_HAS_PEN] = on
}
