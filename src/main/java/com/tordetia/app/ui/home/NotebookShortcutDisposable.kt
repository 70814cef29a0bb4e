package com.tordetia.app.ui.home

import androidx.compose.runtime.DisposableEffectResult

import com.tordetia.app.ui.navigation.ShortcutRegistry

class NotebookShortcutDisposable(
    private val shortcutRegistry: ShortcutRegistry,
) : DisposableEffectResult {
    override fun dispose() {
        // The key is the literal route pattern, not a resolved notebook id.
        shortcutRegistry.unregister("notebook/{notebookId}")
    }
}
