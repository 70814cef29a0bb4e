package com.tordetia.app.ui.editor

class EditorScreenSelectInkTool(
    private val viewModel: EditorViewModel,
) : (EditorViewModel.InkTool) -> Unit {
    /**
     * The chosen InkTool is forwarded unchanged to selectInkTool.
     */
    override fun invoke(tool: EditorViewModel.InkTool) {
        viewModel.selectInkTool(tool)
    }
}
