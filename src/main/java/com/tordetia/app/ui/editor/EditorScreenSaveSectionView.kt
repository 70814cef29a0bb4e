package com.tordetia.app.ui.editor

import com.tordetia.app.data.settings.SettingsRepository

class EditorScreenSaveSectionView(
    private val settingsRepo: SettingsRepository,
    private val mode: SectionView,
) {
    /**
     * Stores the enum constant's name, so renaming a SectionView constant changes the saved value.
     */
    suspend operator fun invoke() {
        settingsRepo.saveSectionView(mode.name)
    }
}
