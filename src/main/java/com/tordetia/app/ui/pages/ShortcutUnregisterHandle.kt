package com.tordetia.app.ui.pages

import androidx.compose.runtime.DisposableEffectResult

import com.tordetia.app.ui.navigation.ShortcutRegistry

private class ShortcutUnregisterHandle(
    private val shortcutRegistry: ShortcutRegistry,
) : DisposableEffectResult {
    override fun dispose() {
        // Removes the shortcut by its route pattern, with the placeholder kept literal.
        shortcutRegistry.unregister("section/{sectionId}")
    }
}
