package com.tordetia.app.ui.goals

import androidx.compose.runtime.DisposableEffectResult
import com.tordetia.app.ui.navigation.ShortcutRegistry

private class GoalsBoardDisposable(
    private val shortcutRegistry: ShortcutRegistry,
) : DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition or its keys change.
        shortcutRegistry.unregister("goals")
    }
}
