package com.tordetia.app.ui.editor

/**
 * Forwards to applyAiSuggestions; takes no arguments, so it acts on the view model's current
 * suggestions.
 */
class AiIslandApplyAiSuggestions(
    private val viewModel: EditorViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.applyAiSuggestions()
    }
}
