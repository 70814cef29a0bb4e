package com.tordetia.app.ui.editor

class EditorScreenToggleFingerDraw(
    private val viewModel: EditorViewModel,
) : () -> Unit {
    /**
     * A toggle: there is no argument, so each call flips the current setting.
     */
    override fun invoke() {
        viewModel.toggleFingerDraw()
    }
}
