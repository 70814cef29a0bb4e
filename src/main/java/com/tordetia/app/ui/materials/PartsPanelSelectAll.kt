package com.tordetia.app.ui.materials

/**
 * Wraps viewModel.selectAll as a no-argument callback; it keeps no state and delegates on every
 * call.
 */
class PartsPanelSelectAll(private val viewModel: MaterialViewModel) : () -> Unit {
    override fun invoke() = viewModel.selectAll()
}
