package com.tordetia.app.data.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class SectionViewFlowCollector(private val downstream: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key emits "", the same as a stored empty value.
        downstream.emit(value[SettingsRepository.KEY_SECTION_VIEW] ?: "")
    }
}
