package com.tordetia.app.ui.editor.canvas

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.tordetia.app.ui.editor.EditorViewModel

/** Handles a mouse-wheel gesture on the freeform canvas. */
internal suspend fun AwaitPointerEventScope.freeformMouseWheel(viewModel: EditorViewModel) {
    // Delegates unchanged to handleMouseWheel with the same viewModel.
    handleMouseWheel(viewModel)
}
