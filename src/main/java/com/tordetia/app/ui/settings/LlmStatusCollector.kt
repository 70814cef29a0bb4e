package com.tordetia.app.ui.settings

import com.tordetia.app.llm.LlmStatus

import kotlinx.coroutines.flow.FlowCollector

/**
 * Relays each status emission into the view model, one value at a time.
 */
internal class LlmStatusCollector(private val viewModel: SettingsViewModel) : FlowCollector<LlmStatus> {
    override suspend fun emit(value: LlmStatus) {
        viewModel.setLlmStatus(value)
    }
}
