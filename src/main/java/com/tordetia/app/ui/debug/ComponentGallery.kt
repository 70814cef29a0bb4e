/*
 * Renders a debug gallery section with two buttons, a grouped list of rows and a snackbar host.
 * Tapping "Show snackbar" launches a coroutine in the composition's scope. That coroutine shows a
 * long snackbar with an Undo action, waits for the outcome and writes a note into remembered
 * state. A non-empty note then appears under the buttons. The same SnackbarHostState is shared by
 * that coroutine and TordetiaSnackbarHost, which draws whatever the host is currently showing.
 */
package com.tordetia.app.ui.debug

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.tordetia.app.ui.common.GroupDivider
import com.tordetia.app.ui.common.GroupRow
import com.tordetia.app.ui.common.ListGroup
import com.tordetia.app.ui.common.TordetiaSnackbarHost
import com.tordetia.app.ui.theme.Spacing
import kotlinx.coroutines.launch

/** Buttons, a grouped list and the snackbar, as the screens use them. */
@Composable
fun ComponentGallery() {
    val host = remember { SnackbarHostState() }
    // Starts empty, so no note line shows until the first snackbar finishes; remembered so it
    // survives recomposition.
    val note = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    GallerySection(title = "COMPONENTS", subtitle = "Buttons, a list group and the undo snackbar.") {
        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
            Button(onClick = {}, shape = MaterialTheme.shapes.small) { Text("Primary") }
            OutlinedButton(onClick = {}, shape = MaterialTheme.shapes.small) { Text("Secondary") }
            // showSnackbar suspends, so it runs in a coroutine tied to this composition rather
            // than in the click handler itself.
            TextButton(onClick = { scope.launch { showExampleSnackbar(host, note) } }) { Text("Show snackbar") }
        }
        if (note.value.isNotEmpty()) Text(note.value, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(Spacing.sm))
        ListGroup(Modifier.fillMaxWidth()) {
            GroupRow(title = "A row", onClick = {}, subtitle = "With a subtitle")
            GroupDivider()
            GroupRow(title = "A row with a menu", onClick = {}, onRename = {}, onDelete = {})
        }
        Box(Modifier.fillMaxWidth()) { TordetiaSnackbarHost(host) }
    }
}

private suspend fun showExampleSnackbar(host: SnackbarHostState, note: MutableState<String>) {
    // Suspends until the user taps Undo or dismisses it, or the long duration ends; a timeout also
    // yields Dismissed.
    val r = host.showSnackbar(
        message = "Example saved — nothing was changed",
        actionLabel = "Undo",
        withDismissAction = true,
        duration = SnackbarDuration.Long,
    )
    // The when needs no else because SnackbarResult has only these two values.
    note.value =
        when (r) {
            SnackbarResult.ActionPerformed -> "Undo clicked (demo)"
            SnackbarResult.Dismissed -> "Dismissed (demo)"
        }
}
