package com.tordetia.app.ui.editor

/**
 * Runs a follow-up of the given [FollowUpKind] on the current selection via
 * [EditorViewModel.runFollowUpOnSelection].
 */
internal class RunFollowUpOnSelectionReference(private val viewModel: EditorViewModel) : (FollowUpKind) -> Unit {

    /**
     * The kind is forwarded unchanged, and no selection check happens here.
     */
    override fun invoke(kind: FollowUpKind) {
        viewModel.runFollowUpOnSelection(kind)
    }
}
