package com.tordetia.app.ui.editor

class EditorScreenRemoveTag(
    private val viewModel: EditorViewModel,
) : (String) -> Unit {
    /**
     * The tag string is forwarded as given; matching is done by the view model.
     */
    override fun invoke(tag: String) {
        viewModel.removeTag(tag)
    }
}
