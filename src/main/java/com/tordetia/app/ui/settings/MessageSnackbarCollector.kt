package com.tordetia.app.ui.settings

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

/** Shows each emitted message in a snackbar. */
internal class MessageSnackbarCollector(
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Suspends until dismissed, so each message shows in full before the next.
        snackbarHostState.showSnackbar(value)
    }
}
