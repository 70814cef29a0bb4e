package com.tordetia.app.ui.materials

/**
 * Wraps viewModel.clearSelection as a no-argument callback; it keeps no state and delegates on
 * every call.
 */
class PartsPanelClearSelection(private val viewModel: MaterialViewModel) : () -> Unit {
    override fun invoke() = viewModel.clearSelection()
}
