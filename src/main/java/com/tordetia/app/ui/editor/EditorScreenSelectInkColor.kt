package com.tordetia.app.ui.editor

class EditorScreenSelectInkColor(
    private val viewModel: EditorViewModel,
) : (String?) -> Unit {
    /**
     * Null is passed through unchanged, so selectInkColor receives it as is.
     */
    override fun invoke(color: String?) {
        viewModel.selectInkColor(color)
    }
}
