package com.tordetia.app.ui.settings

/**
 * No-argument callback that closes the unlock dialog through the view model.
 */
class UnlockDialogCloser(private val viewModel: SettingsViewModel) : () -> Unit {
    override fun invoke() = viewModel.closeUnlockDialog()
}
