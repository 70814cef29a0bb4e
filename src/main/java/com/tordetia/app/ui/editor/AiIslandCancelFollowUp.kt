package com.tordetia.app.ui.editor

/**
 * Forwards to cancelFollowUp; keeps no record of which follow-up is running.
 */
class AiIslandCancelFollowUp(
    private val viewModel: EditorViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.cancelFollowUp()
    }
}
