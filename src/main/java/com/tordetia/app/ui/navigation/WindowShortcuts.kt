package com.tordetia.app.ui.navigation

import androidx.compose.ui.input.key.KeyEvent

/** Holds the current shortcut actions. */
object WindowShortcuts {
    /**
     * Volatile: key handling on any thread sees the most recently assigned actions.
     */
    @Volatile var actions: ShortcutActions = ShortcutActions()

    /**
     * Dispatches [event] against the current [actions]; returns whether it was handled as a shortcut.
     */
    fun handle(event: KeyEvent): Boolean = handleShortcut(event, actions)
}
