package com.tordetia.app.ui.shell

import androidx.navigation.NavHostController

/**
 * Swap between workspaces. With `resume`, `restoreState` brings back where you were
 * in the workspace.
 */
fun NavHostController.openWorkspace(route: String, resume: Boolean = true) {
    // Already on this route: do nothing, so the workspace is not re-entered or reset.
    if (currentDestination?.route == route) return
    // Without resume, drop any saved copy of this workspace so it starts fresh.
    if (!resume) runCatching { clearBackStack(route) }
    navigate(route) {
        // Leaves only home below the new workspace and saves the popped one's state for
        // restoreState.
        popUpTo("home") { saveState = true }
        launchSingleTop = true
        restoreState = resume
    }
}

fun NavHostController.openHome() {
    if (currentDestination?.route == "home") return
    navigate("home") {
        popUpTo("home") { saveState = true; inclusive = false }
        launchSingleTop = true
    }
}
