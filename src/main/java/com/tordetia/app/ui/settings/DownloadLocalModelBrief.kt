package com.tordetia.app.ui.settings

import com.tordetia.app.llm.LlmManager
import com.tordetia.app.llm.LlmStatus

private class DownloadLocalModelBrief(private val mgr: LlmManager, private val id: String, private val viewModel: SettingsViewModel) {
    suspend fun run() {
        mgr.download(id)
        // Same checks as the verbose variant. Only the Ready message drops the preload note.
        val s = mgr.status.value
        if (s is LlmStatus.Ready)
            viewModel._snackbarEvent.emit("Model downloaded — local AI is live")
        else if (s is LlmStatus.Failed)
            viewModel._snackbarEvent.emit(s.message)
    }
}
