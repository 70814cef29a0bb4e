package com.tordetia.app.ui.editor

/**
 * Forwards to dismissAiSuggestions; applying and dismissing are separate callbacks.
 */
class AiIslandDismissAiSuggestions(
    private val viewModel: EditorViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissAiSuggestions()
    }
}
