package com.tordetia.app.ui.editor.canvas

import androidx.compose.ui.input.pointer.PointerInputChange

/** What the single finger is doing. */
internal sealed interface FingerAction {
    /** The finger is being held. */
    data object Hold : FingerAction
    /** The finger is dragging. */
    data object Drag : FingerAction
    /** The finger was lifted. */
    data object Lift : FingerAction
    /** A second tap, with its [press]. */
    data class SecondTap(val press: PointerInputChange) : FingerAction
}
