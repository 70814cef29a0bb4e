package com.tordetia.app.ui.editor

/**
 * Forwards a tapped link target to [EditorViewModel.onLinkTap].
 */
internal class OnLinkTapReference(private val viewModel: EditorViewModel) : (String) -> Unit {

    /**
     * The target is forwarded as given; this class does not parse or open it.
     */
    override fun invoke(target: String) {
        viewModel.onLinkTap(target)
    }
}
