/*
 * Renders one dialog for each AutoLinkState of an auto-link request. Loading shows a dialog the
 * user cannot close. Preview shows the suggested text and hands it to onApply from either the
 * confirm action or the Apply button. Error shows the message, and when that message mentions an
 * API key, both confirm and an extra button go to onOpenSettings. Idle renders nothing.
 */
package com.tordetia.app.ui.editor

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.tordetia.app.ui.common.TordetiaDialog

/** Shows an auto-link request: progress, the suggested text to apply, or the error. */
@Composable
fun AutoLinkDialog(
    state: AutoLinkState,
    onApply: (String) -> Unit,
    onDismiss: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    when (state) {
        // Idle draws no dialog, so moving the state back to Idle is how any of these dialogs
        // closes.
        AutoLinkState.Idle -> Unit
        // onDismiss does nothing and dismissible is false, so only a change of state removes this
        // dialog.
        AutoLinkState.Loading -> TordetiaDialog(
            onDismiss = {},
            title = "Auto-linking…",
            dismissible = false,
        ) {}
        is AutoLinkState.Preview -> TordetiaDialog(
            onDismiss = onDismiss,
            title = "Suggested links",
            onConfirm = { onApply(state.text) },
            buttons = {
                TextButton(onClick = onDismiss) { Text("Dismiss") }
                TextButton(onClick = { onApply(state.text) }) { Text("Apply") }
            },
        ) {
            // The text area is capped at 360dp, and longer suggestions scroll inside it.
            Box(modifier = Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                Text(state.text, style = MaterialTheme.typography.bodyLarge)
            }
        }
        is AutoLinkState.Error -> TordetiaDialog(
            onDismiss = onDismiss,
            title = "Couldn't auto-link",
            onConfirm = if (state.message.contains("API key", ignoreCase = true)) onOpenSettings else onDismiss,
            buttons = {
                TextButton(onClick = onDismiss) { Text("Dismiss") }
                if (state.message.contains("API key", ignoreCase = true)) {
                    // The match is a case-insensitive substring test, so "Missing api key" also
                    // shows this button.
                    TextButton(onClick = onOpenSettings) { Text("Open settings") }
                } else {
                    // Without an API-key mention, both buttons simply dismiss.
                    TextButton(onClick = onDismiss) { Text("OK") }
                }
            },
        ) { Text(state.message) }
    }
}
