package com.tordetia.app.ui.editor

class EditorScreenReorderPages(
    private val viewModel: EditorViewModel,
) : (List<String>) -> Unit {
    /**
     * The list is passed as received, with no copying or validation here.
     */
    override fun invoke(pages: List<String>) {
        viewModel.reorderPages(pages)
    }
}
