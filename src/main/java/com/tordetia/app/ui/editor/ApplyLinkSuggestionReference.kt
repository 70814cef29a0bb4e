package com.tordetia.app.ui.editor

/**
 * Applies a link suggestion via [EditorViewModel.applyLinkSuggestion].
 */
internal class ApplyLinkSuggestionReference(private val viewModel: EditorViewModel) : (String) -> Unit {

    /**
     * The link string is forwarded as given, with no validation here.
     */
    override fun invoke(link: String) {
        viewModel.applyLinkSuggestion(link)
    }
}
