package com.tordetia.app.ui.editor

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

class EditorScreenSnackbarCollector(
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<String> {
    /**
     * showSnackbar suspends until the snackbar is dismissed, so later messages wait their turn.
     */
    override suspend fun emit(value: String) {
        snackbarHostState.showSnackbar(value)
    }
}
