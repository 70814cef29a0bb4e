package com.tordetia.app.ui.editor

import com.tordetia.app.data.WritingMode

class EditorScreenChangeWritingMode(
    private val viewModel: EditorViewModel,
) : (WritingMode) -> Unit {
    /**
     * The chosen WritingMode is forwarded unchanged to changeWritingMode.
     */
    override fun invoke(mode: WritingMode) {
        viewModel.changeWritingMode(mode)
    }
}
