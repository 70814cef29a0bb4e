package com.tordetia.app.ui.editor

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

/**
 * showSnackbar suspends until dismissed, so messages appear one at a time.
 */
private class SnackbarCollector<T>(private val state: SnackbarHostState) : FlowCollector<String> {
    override suspend fun emit(value: String) { state.showSnackbar(value) }
}
