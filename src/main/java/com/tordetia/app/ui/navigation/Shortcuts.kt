package com.tordetia.app.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuBar

/** Shortcut actions available to the current subtree; defaults to a [ShortcutActions] with its default callbacks. */
val LocalShortcutActions = compositionLocalOf { ShortcutActions() }

/** Window-wide keyboard shortcuts, handled on key-down only. Returns true when the
 *  event matched a shortcut and its action was invoked. */
fun handleShortcut(event: KeyEvent, actions: ShortcutActions): Boolean {
    // Only key-down fires an action, so a single press runs it once rather than again on key-up.
    if (event.type != KeyEventType.KeyDown) return false
    // The first matching branch wins. Modifiers are not checked for absence, so Ctrl+Shift+N also
    // triggers newItem.
    return when {
        event.isCtrlPressed && event.key == Key.N -> { actions.newItem(); true }
        event.isCtrlPressed && event.key == Key.F -> { actions.openSearch(); true }
        event.isCtrlPressed && event.key == Key.K -> { actions.openLauncher(); true }
        event.isCtrlPressed && event.key == Key.Comma -> { actions.openSettings(); true }
        event.isAltPressed && event.key == Key.DirectionLeft -> { actions.goBack(); true }
        else -> false
    }
}

/**
 * Overrides just the [newItem] callback for its content subtree, layered on top of
 * whatever the enclosing scope already provides.
 */
@Composable
fun NewItemScope(newItem: () -> Unit, content: @Composable () -> Unit) {
    val base = LocalShortcutActions.current
    // Every other callback comes from the enclosing scope, so nested scopes replace only newItem
    // and the innermost one wins.
    CompositionLocalProvider(LocalShortcutActions provides base.copy(newItem = newItem)) {
        content()
    }
}

/** Shortcut registry available to the current subtree; defaults to a fresh [ShortcutRegistry]. */
val LocalShortcutRegistry = compositionLocalOf { ShortcutRegistry() }

/**
 * Registers a page's own [undo] and [redo] for Edit → Undo and Redo while the screen at
 * [routePattern] is shown. The next page on the same route registers before this one leaves, so
 * only this screen's own entries are removed.
 */
@Composable
fun UndoRedoShortcuts(routePattern: String, undo: () -> Unit, redo: () -> Unit) {
    val registry = LocalShortcutRegistry.current
    DisposableEffect(registry, undo, redo) {
        registry.register("$routePattern:undo", undo)
        registry.register("$routePattern:redo", redo)
        onDispose {
            if (registry.get("$routePattern:undo") === undo) {
                registry.unregister("$routePattern:undo")
                registry.unregister("$routePattern:redo")
            }
        }
    }
}

/**
 * Adds the app-wide menu bar (File, Edit, View, Help) to the window, wired to the
 * given [actions].
 */
@Composable
fun FrameWindowScope.DesktopMenuBar(actions: ShortcutActions = LocalShortcutActions.current) {
    MenuBar {
        Menu("File", 'F') {
            Item("New…", onClick = actions.newItem)
            Separator()
            Item("Settings…", onClick = actions.openSettings)
        }
        Menu("Edit", 'E') {
            Item("Undo", onClick = actions.undo)
            Item("Redo", onClick = actions.redo)
        }
        Menu("View", 'V') {
            Item("Home", onClick = actions.openHome)
            // The shortcut text is only part of the label and binds no key; the keys are handled
            // by handleShortcut, so the two must be kept in step.
            Item("Switch workspace…   Ctrl+K", onClick = actions.openLauncher)
            Item("Search…   Ctrl+F", onClick = actions.openSearch)
            Separator()
            Item("Back   Alt+Left", onClick = actions.goBack)
        }
        Menu("Help", 'H') {
            Item("Settings & About…", onClick = actions.openSettings)
        }
    }
}

/**
 * Root container for the window content: publishes the current shortcut actions to
 * [WindowShortcuts] and lays out [content] in a full-size box.
 */
@Composable
fun ShortcutRoot(content: @Composable () -> Unit) {
    val actions = LocalShortcutActions.current
    // Keep the static WindowShortcuts in sync with the current actions on every recomposition.
    SideEffect { WindowShortcuts.actions = actions }
    Box(
        Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) { content() }
}
