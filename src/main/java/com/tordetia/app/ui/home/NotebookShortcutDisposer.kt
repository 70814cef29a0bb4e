package com.tordetia.app.ui.home

import androidx.compose.runtime.DisposableEffectResult

import com.tordetia.app.ui.navigation.ShortcutRegistry

private class NotebookShortcutDisposer(private val shortcutRegistry: ShortcutRegistry) : DisposableEffectResult {
    override fun dispose() {
        // Removes the "notebooks" registration when the effect leaves composition.
        shortcutRegistry.unregister("notebooks")
    }
}
