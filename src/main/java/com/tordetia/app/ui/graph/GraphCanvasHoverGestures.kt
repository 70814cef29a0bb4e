/*
 * Publishes the position of an unpressed pointer moving over the canvas, in viewport coordinates,
 * and clears it on exit, on press or while any pointer is down.
 */
package com.tordetia.app.ui.graph

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

internal suspend fun AwaitPointerEventScope.trackGraphHover(hoverViewport: MutableState<Offset?>) {
    while (true) {
        val e = awaitPointerEvent()
        when (e.type) {
            PointerEventType.Move ->
                hoverViewport.value = if (e.changes.any { it.pressed }) {
                    null
                } else {
                    e.changes.firstOrNull()?.position
                }
            // Other event types leave the hover value unchanged.
            PointerEventType.Exit, PointerEventType.Press -> hoverViewport.value = null
        }
    }
}
