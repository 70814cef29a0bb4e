package com.tordetia.app.ui.common

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.tordetia.app.TordetiaApp
import com.tordetia.app.data.billing.Entitlements
import com.tordetia.app.platform.Downloads
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Exports a notebook as a PDF into the Downloads folder and reports progress
 * and the outcome on a snackbar.
 */
@Stable
class NotebookPdfDownload(
    private val app: TordetiaApp,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
) {
    /** The id of the notebook whose PDF is being made, or null when idle. */
    var busyId by mutableStateOf<String?>(null)
        private set

    /**
     * Makes the PDF for [notebookId], then offers to open the saved file.
     */
    fun start(notebookId: String) {
        // Only one export at a time.
        if (busyId != null) return
        val gate = app.entitlements
        if (!gate.require(Entitlements.Reason.PDF, gate.includesPdf)) return
        // Set before launching, so a second tap is turned away even before the coroutine runs.
        busyId = notebookId
        scope.launch {
            // The export runs on the application scope, so it outlives this screen.
            val work = app.applicationScope.async { app.notebookPdf.export(notebookId) }
            // Clear any snackbar still showing.
            snackbar.currentSnackbarData?.dismiss()
            // showSnackbar suspends until the snackbar goes away, so it runs in a child job;
            // cancelling that job removes the indefinite message.
            val working = launch {
                snackbar.showSnackbar("Making the PDF…", duration = SnackbarDuration.Indefinite)
            }
            val result = work.await()
            working.cancel()
            // Cleared before the result snackbar, which suspends for its whole duration, so a new
            // export can start meanwhile.
            busyId = null
            result.onFailure {
                snackbar.showSnackbar("Couldn't make the PDF: ${it.message ?: "something went wrong"}",
                    withDismissAction = true,
                    duration = SnackbarDuration.Long)
                return@launch
            }
            // Failures returned above, so this only unwraps a success.
            val file = result.getOrThrow()
            val shown = snackbar.showSnackbar(
                message = "Saved \"${file.name}\" to ${file.parentFile?.name ?: "Downloads"}",
                actionLabel = "Open",
                withDismissAction = true,
                duration = SnackbarDuration.Long,
            )
            // Downloads.open is called only after Open is tapped; false means the file could not
            // be opened.
            if (shown == SnackbarResult.ActionPerformed &&
                !withContext(Dispatchers.IO) { Downloads.open(file) }
            ) {
                snackbar.showSnackbar("Couldn't open it here. It's in ${file.parent}.")
            }
        }
    }
}
