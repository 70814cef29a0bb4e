package com.tordetia.app.ui.settings

/**
 * Callback that selects a local model by its name.
 */
class LocalModelSelector(private val viewModel: SettingsViewModel) : (String) -> Unit {
    override fun invoke(modelName: String) = viewModel.selectLocalModel(modelName)
}
