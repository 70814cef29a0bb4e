package com.tordetia.app.ui.home

import androidx.compose.runtime.DisposableEffectResult

import com.tordetia.app.ui.navigation.ShortcutRegistry

private class HomeShortcutDisposer(private val shortcuts: ShortcutRegistry) : DisposableEffectResult {
    override fun dispose() {
        // Removes the "home" registration when the effect leaves composition.
        shortcuts.unregister("home")
    }
}
