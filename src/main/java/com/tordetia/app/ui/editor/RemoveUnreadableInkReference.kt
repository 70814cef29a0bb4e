package com.tordetia.app.ui.editor

/**
 * Forwards to [EditorViewModel.removeUnreadableInk].
 */
internal class RemoveUnreadableInkReference(private val viewModel: EditorViewModel) : () -> Unit {

    /**
     * Each call forwards exactly once, with no guard or debounce here.
     */
    override fun invoke() {
        viewModel.removeUnreadableInk()
    }
}
