package com.tordetia.app.ui.settings

/**
 * No-argument callback that opens the unlock dialog through the view model.
 */
class UnlockDialogOpener15(private val viewModel: SettingsViewModel) : () -> Unit {
    override fun invoke() = viewModel.openUnlockDialog()
}
