package com.tordetia.app.ui.editor

import androidx.compose.ui.text.input.TextFieldValue

/**
 * Passes the whole TextFieldValue, selection included, to editDocument.
 */
private class DocumentEditHandler(private val viewModel: EditorViewModel) : (TextFieldValue) -> Unit {
    override fun invoke(value: TextFieldValue) { viewModel.editDocument(value) }
}
