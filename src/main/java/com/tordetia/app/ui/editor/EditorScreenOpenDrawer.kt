package com.tordetia.app.ui.editor

import androidx.compose.material3.DrawerState

class EditorScreenOpenDrawer(
    private val drawerState: DrawerState,
) {
    /**
     * open suspends until the drawer animation ends, so it must run in a coroutine.
     */
    suspend operator fun invoke() {
        drawerState.open()
    }
}
