package com.tordetia.app.ui.editor

/**
 * Passes the tapped link text to onLinkTap unchanged.
 */
private class LinkTapHandler(private val viewModel: EditorViewModel) : (String) -> Unit {
    override fun invoke(value: String) { viewModel.onLinkTap(value) }
}
