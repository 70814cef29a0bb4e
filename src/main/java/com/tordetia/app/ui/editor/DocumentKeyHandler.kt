package com.tordetia.app.ui.editor

import androidx.compose.ui.input.key.KeyEvent

/**
 * The Boolean from handleDocumentKey decides whether the key is consumed.
 */
private class DocumentKeyHandler(private val viewModel: EditorViewModel) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = handleDocumentKey(event, viewModel)
}
