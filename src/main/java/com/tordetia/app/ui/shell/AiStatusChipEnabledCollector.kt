package com.tordetia.app.ui.shell

import com.tordetia.app.llm.LlmSettings
import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards only the enabled flag; any value not LlmSettings throws ClassCastException.
 */
class AiStatusChipEnabledCollector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<T> { override suspend fun emit(value: T) { val it = value as LlmSettings; downstream.emit(it.enabled) } }
