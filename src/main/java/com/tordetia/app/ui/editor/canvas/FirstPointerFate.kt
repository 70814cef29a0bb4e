package com.tordetia.app.ui.editor.canvas

import androidx.compose.ui.input.pointer.PointerInputChange

/**
 * How a single touch's early moments resolve — released, moving, or a second finger joining.
 */
sealed interface FirstPointerFate {
    /** The first pointer was released. */
    data object Lifted : FirstPointerFate
    /** The first pointer started moving while still down. */
    data object Moving : FirstPointerFate
    /** A second finger joined. */
    data class Pinch(val second: PointerInputChange) : FirstPointerFate
}
