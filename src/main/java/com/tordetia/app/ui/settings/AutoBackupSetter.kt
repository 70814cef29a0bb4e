package com.tordetia.app.ui.settings

/**
 * Callback form of the view model's auto-backup setter, taking the switch state.
 */
class AutoBackupSetter(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.setAutoBackup(enabled)
}
