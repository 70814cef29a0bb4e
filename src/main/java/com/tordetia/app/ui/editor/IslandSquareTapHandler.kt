package com.tordetia.app.ui.editor

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Island square tap handler: a press clears the [dragged] flag, and a tap calls
 * [onToggle] unless a drag has set the flag in the meantime.
 */
internal class IslandSquareTapHandler(
    private val dragged: MutableState<Boolean>,
    private val onToggle: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Each press resets the flag, so a drag from an earlier gesture cannot block this tap.
        detectTapGestures(onPress = {
            dragged.value = false
            tryAwaitRelease()
        }, onTap = {
            if (!dragged.value) {
                onToggle()
            }
        },)
    }
}
