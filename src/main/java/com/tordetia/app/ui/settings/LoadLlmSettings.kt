package com.tordetia.app.ui.settings

import com.tordetia.app.llm.LlmManager

private class LoadLlmSettings(private val mgr: LlmManager, private val viewModel: SettingsViewModel) {
    suspend fun run() {
        // Not a one-shot load: every later settings emission also reaches the view model.
        mgr.settings.collect(LlmSettingsCollector(viewModel))
    }
}
