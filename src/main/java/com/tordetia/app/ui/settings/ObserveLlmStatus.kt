package com.tordetia.app.ui.settings

import com.tordetia.app.llm.LlmManager

private class ObserveLlmStatus(private val mgr: LlmManager, private val viewModel: SettingsViewModel) {
    suspend fun run() {
        // Suspends while the status flow keeps emitting; cancel the calling coroutine to stop
        // observing.
        mgr.status.collect(LlmStatusCollector(viewModel))
    }
}
