package com.tordetia.app.ui.editor

import androidx.compose.material3.DrawerState

class EditorScreenCloseDrawer(
    private val drawerState: DrawerState,
) {
    /**
     * close suspends until the drawer animation ends, so it must run in a coroutine.
     */
    suspend operator fun invoke() {
        drawerState.close()
    }
}
