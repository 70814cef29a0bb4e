package com.tordetia.app.ui.editor

/**
 * The follow-up kind is forwarded unchanged to the selection-scoped view model call.
 */
class AiIslandRunFollowUpOnSelection(
    private val viewModel: EditorViewModel,
) : (FollowUpKind) -> Unit {
    override fun invoke(kind: FollowUpKind) {
        viewModel.runFollowUpOnSelection(kind)
    }
}
