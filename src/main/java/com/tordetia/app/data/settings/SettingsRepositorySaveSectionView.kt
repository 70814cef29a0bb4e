/*
 * Stores the section view mode string unchanged, replacing any earlier saved value.
 */
package com.tordetia.app.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveSectionView(mode: String) {
    this[SettingsRepository.KEY_SECTION_VIEW] = mode
}
