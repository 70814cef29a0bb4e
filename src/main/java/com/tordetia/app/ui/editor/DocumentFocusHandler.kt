package com.tordetia.app.ui.editor

/**
 * Carries no arguments, only the signal to onDocumentFocused.
 */
private class DocumentFocusHandler(private val viewModel: EditorViewModel) : () -> Unit {
    override fun invoke() { viewModel.onDocumentFocused() }
}
