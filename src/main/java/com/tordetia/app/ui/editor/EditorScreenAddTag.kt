package com.tordetia.app.ui.editor

class EditorScreenAddTag(
    private val viewModel: EditorViewModel,
) : (String) -> Unit {
    /**
     * The tag text is passed through unchanged, with no empty or duplicate check here.
     */
    override fun invoke(tag: String) {
        viewModel.addTag(tag)
    }
}
