package com.tordetia.app.ui.navigation

/** Bag of shortcut callbacks. Each field defaults to a no-op. */
data class ShortcutActions(
    val newItem: () -> Unit = {},
    val openSearch: () -> Unit = {},
    val openSettings: () -> Unit = {},
    val openLauncher: () -> Unit = {},
    val openHome: () -> Unit = {},
    val goBack: () -> Unit = {},
    val undo: () -> Unit = {},
    val redo: () -> Unit = {},
)
