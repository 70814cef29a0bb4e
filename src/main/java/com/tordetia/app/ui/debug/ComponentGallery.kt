package com.tordetia.app.ui.debug

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState

private suspend fun showExampleSnackbar(host: SnackbarHostState, noteDelegate: MutableState<String>) {
    // This suspends until the snackbar leaves the screen. The note updates only after the user
    // acts or the Long timeout ends.
    val r = host.showSnackbar(
        message = "Example saved — nothing was changed",
        actionLabel = "Undo",
        withDismissAction = true,
        duration = SnackbarDuration.Long,
    )
    noteDelegate.value =
        when (r) {
            SnackbarResult.ActionPerformed -> "Undo clicked (demo)"
            SnackbarResult.Dismissed -> "Dismissed (demo)"
        }
}
