package com.tordetia.app.ui.editor

/**
 * Same as the selection variant, but calls the whole-note view model method.
 */
class AiIslandRunFollowUpOnWholeNote(
    private val viewModel: EditorViewModel,
) : (FollowUpKind) -> Unit {
    override fun invoke(kind: FollowUpKind) {
        viewModel.runFollowUpOnWholeNote(kind)
    }
}
