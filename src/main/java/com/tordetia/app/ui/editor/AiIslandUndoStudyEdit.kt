package com.tordetia.app.ui.editor

/**
 * Each invocation calls undoStudyEdit once; repeated taps call it repeatedly.
 */
class AiIslandUndoStudyEdit(
    private val viewModel: EditorViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.undoStudyEdit()
    }
}
