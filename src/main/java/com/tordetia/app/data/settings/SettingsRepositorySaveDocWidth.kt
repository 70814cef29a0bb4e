/*
 * Stores the document width mode string unchanged, replacing any earlier value.
 */
package com.tordetia.app.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveDocWidth(mode: String) {
    this[SettingsRepository.KEY_DOC_WIDTH] = mode
}
