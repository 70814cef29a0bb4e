package com.tordetia.app.ui.editor

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

/**
 * Island square drag handler: reports each drag step as a rounded [IntOffset] to
 * [onDrag] and sets the [dragged] flag so the sibling tap-toggle does not fire.
 */
internal class IslandSquareDragHandler(
    private val dragged: MutableState<Boolean>,
    private val onDrag: (IntOffset) -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(onDragStart = {
            dragged.value = false
        }, onDrag = { _, dragAmount ->
            dragged.value = true
            val dx = dragAmount.x.roundToInt()
            val dy = dragAmount.y.roundToInt()
            onDrag(IntOffset(dx, dy))
        },)
    }
}
