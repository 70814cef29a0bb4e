package com.tordetia.app.ui.editor

/**
 * Passes each title edit to onTitleChange unchanged.
 */
private class TitleChangeHandler(private val viewModel: EditorViewModel) : (String) -> Unit {
    override fun invoke(value: String) { viewModel.onTitleChange(value) }
}
