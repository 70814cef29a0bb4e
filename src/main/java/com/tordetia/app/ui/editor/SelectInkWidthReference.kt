package com.tordetia.app.ui.editor

/**
 * Forwards the chosen ink width to [EditorViewModel.selectInkWidth].
 */
internal class SelectInkWidthReference(private val viewModel: EditorViewModel) : (Float) -> Unit {

    /**
     * The width is forwarded as given, with no clamping or check here.
     */
    override fun invoke(width: Float) {
        viewModel.selectInkWidth(width)
    }
}
