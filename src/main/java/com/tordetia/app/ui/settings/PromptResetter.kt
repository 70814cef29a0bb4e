package com.tordetia.app.ui.settings

/**
 * No-argument callback that resets the prompt through the view model.
 */
class PromptResetter(private val viewModel: SettingsViewModel) : () -> Unit {
    override fun invoke() = viewModel.resetPrompt()
}
