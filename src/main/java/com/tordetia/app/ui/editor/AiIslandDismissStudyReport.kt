package com.tordetia.app.ui.editor

/**
 * Forwards to dismissStudyReport; the report state itself lives in the view model.
 */
class AiIslandDismissStudyReport(
    private val viewModel: EditorViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissStudyReport()
    }
}
