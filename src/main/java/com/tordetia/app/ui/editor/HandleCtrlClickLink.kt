/*
 * Loops over pointer events and, when Ctrl is held during a press over a link range, consumes the
 * press and hands the trimmed title to the latest open-link callback.
 */
package com.tordetia.app.ui.editor

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.text.TextLayoutResult
import com.tordetia.app.util.WikiLinkParser

// Ctrl+click on a [[wiki link]] opens the linked title.
internal suspend fun AwaitPointerEventScope.handleCtrlClickLink(
    currentLayout: State<TextLayoutResult?>,
    currentOpenLink: State<(String) -> Unit>,
) {
    while (true) {
        // The Initial pass sees the press before child handlers, so consuming it can pre-empt
        // them.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.type != PointerEventType.Press || !event.keyboardModifiers.isCtrlPressed) continue
        val change = event.changes.firstOrNull() ?: continue
        val layout = currentLayout.value ?: continue
        val text = layout.layoutInput.text.text
        val offset = layout.getOffsetForPosition(change.position)
        val hit = WikiLinkParser.ranges(text).firstOrNull {
            // The inclusive upper bound last + 1 also counts the cursor offset just after a range.
            offset in it.first..(it.last + 1)
        } ?: continue
        change.consume()
        // For range 0..9, substring(2, 8) drops two characters from each end.
        val title = text.substring(hit.first + 2, hit.last - 1).trim()
        if (title.isNotEmpty()) {
            currentOpenLink.value(title)
        }
    }
}
