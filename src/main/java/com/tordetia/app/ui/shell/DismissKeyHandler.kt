package com.tordetia.app.ui.shell

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Dismisses on Escape or Ctrl+K. */
private class DismissKeyHandler(
    private val onDismiss: () -> Unit,
) : (KeyEvent) -> Boolean {
    /**
     * Only key-down counts, so one press dismisses once. Returning true consumes the event.
     */
    override fun invoke(e: KeyEvent): Boolean =
        if (e.type == KeyEventType.KeyDown &&
            (e.key == Key.Escape || (e.isCtrlPressed && e.key == Key.K))
        ) {
            onDismiss()
            true
        } else {
            false
        }
}
