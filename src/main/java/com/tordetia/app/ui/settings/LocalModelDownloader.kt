package com.tordetia.app.ui.settings

/**
 * Callback that starts a download of the named local model.
 */
class LocalModelDownloader(private val viewModel: SettingsViewModel) : (String) -> Unit {
    override fun invoke(modelName: String) = viewModel.downloadLocalModel(modelName)
}
