package com.tordetia.app.ui.settings

import com.tordetia.app.llm.LlmManager
import com.tordetia.app.llm.LlmStatus

/** Downloads a local model and reports the outcome in a snackbar. */
private class DownloadLocalModelVerbose(private val mgr: LlmManager, private val id: String, private val viewModel: SettingsViewModel) {
    suspend fun run() {
        mgr.download(id)
        // The outcome comes from the shared status after download returns. Any state other than
        // Ready or Failed shows nothing.
        val s = mgr.status.value
        if (s is LlmStatus.Ready)
            viewModel._snackbarEvent.emit("Model downloaded — local AI is live and will preload on next start")
        else if (s is LlmStatus.Failed)
            viewModel._snackbarEvent.emit(s.message)
    }
}
