package com.tordetia.app.ui.editor

/**
 * Forwards to [EditorViewModel.convertAllInkToText].
 */
internal class ConvertAllInkToTextReference(private val viewModel: EditorViewModel) : () -> Unit {

    /**
     * Each call forwards exactly once, with no guard or debounce here.
     */
    override fun invoke() {
        viewModel.convertAllInkToText()
    }
}
