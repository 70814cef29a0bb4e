package com.tordetia.app.ui.settings

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

/** Shows a "Settings saved" snackbar for each emission. */
internal class SavedSnackbarCollector(
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // showSnackbar suspends until the snackbar is dismissed, so each later emission waits its
        // turn.
        snackbarHostState.showSnackbar("Settings saved")
    }
}
