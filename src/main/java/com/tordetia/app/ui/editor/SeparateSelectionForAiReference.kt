package com.tordetia.app.ui.editor

/**
 * Forwards to [EditorViewModel.separateSelectionForAi].
 */
internal class SeparateSelectionForAiReference(private val viewModel: EditorViewModel) : () -> Unit {

    /**
     * Each call forwards exactly once, with no guard or debounce here.
     */
    override fun invoke() {
        viewModel.separateSelectionForAi()
    }
}
