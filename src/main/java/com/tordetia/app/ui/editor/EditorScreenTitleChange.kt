package com.tordetia.app.ui.editor

class EditorScreenTitleChange(
    private val viewModel: EditorViewModel,
) : (String) -> Unit {
    /**
     * Every title edit is forwarded as given, with no trimming or debouncing here.
     */
    override fun invoke(title: String) {
        viewModel.onTitleChange(title)
    }
}
