package com.tordetia.app.ui.settings

/**
 * Callback form of toggleLocalAi, taking the switch's new checked state.
 */
class LocalAiToggle(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.toggleLocalAi(enabled)
}
