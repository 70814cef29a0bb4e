package com.tordetia.app.ui.editor

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Keyboard-activation handler for the island square: `Enter` or `Space` on key down
 * toggles selection and consumes the event.
 */
internal class IslandSquareKeyToggleHandler(private val onToggle: () -> Unit) :
    (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Only KeyDown counts, so one key press toggles once rather than again on KeyUp.
        val isActivationKey = e.type == KeyEventType.KeyDown &&
            (e.key == Key.Enter || e.key == Key.Spacebar)
        if (isActivationKey) {
            onToggle()
            return true
        }
        // Other keys are left unconsumed so they keep propagating.
        return false
    }
}
