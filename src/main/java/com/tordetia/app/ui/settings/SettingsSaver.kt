package com.tordetia.app.ui.settings

/**
 * No-argument callback that saves the settings through the view model.
 */
class SettingsSaver(private val viewModel: SettingsViewModel) : () -> Unit {
    override fun invoke() = viewModel.save()
}
