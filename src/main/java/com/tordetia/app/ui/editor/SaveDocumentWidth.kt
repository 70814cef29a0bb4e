/*
 * Persists the document width choice as WIDE or PAGE through the settings repository.
 */
package com.tordetia.app.ui.editor

import com.tordetia.app.data.settings.SettingsRepository

internal suspend fun saveDocumentWidth(settingsRepo: SettingsRepository, toWide: Boolean) {
    settingsRepo.saveDocWidth(if (toWide) "WIDE" else "PAGE")
}
