package com.tordetia.app.ui.settings

import com.tordetia.app.llm.LlmSettings

import kotlinx.coroutines.flow.FlowCollector

internal class LlmSettingsCollector(private val viewModel: SettingsViewModel) : FlowCollector<LlmSettings> {
    override suspend fun emit(value: LlmSettings) {
        // Each emission replaces the view model's settings state outright.
        viewModel.setLlmSettingsState(value)
    }
}
