package com.tordetia.app.ui.editor

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

/**
 * Pointer input handler for a panel grip.
 *
 * Detects drag gestures and reports each drag delta, rounded to whole
 * pixels, to [onDrag].
 */
internal class PanelGripDragHandler(
    private val onDrag: (IntOffset) -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Each delta is rounded separately and fractions are not carried over, so a 0.4 px move
        // reports zero and slow drags can lag behind.
        detectDragGestures { _, dragAmount ->
            onDrag(IntOffset(dragAmount.x.roundToInt(), dragAmount.y.roundToInt()))
        }
    }
}
