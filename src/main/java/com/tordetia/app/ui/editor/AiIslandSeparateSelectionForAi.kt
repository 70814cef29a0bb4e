package com.tordetia.app.ui.editor

/**
 * Wraps the view model call as a plain function value; holds no state of its own.
 */
class AiIslandSeparateSelectionForAi(
    private val viewModel: EditorViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.separateSelectionForAi()
    }
}
