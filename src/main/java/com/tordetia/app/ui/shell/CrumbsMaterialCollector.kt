package com.tordetia.app.ui.shell

import com.tordetia.app.data.db.MemoryDocument
import kotlinx.coroutines.flow.FlowCollector

/**
 * A null document shows "Material"; only the Materials crumb carries a route back.
 */
class CrumbsMaterialCollector<T>(private val downstream: FlowCollector<List<Crumb>>) : FlowCollector<T> { override suspend fun emit(value: T) { val doc = value as MemoryDocument?; val displayName = doc?.displayName ?: "Material"; downstream.emit(listOf(Crumb("Materials", "materials"), Crumb(displayName, null))) } }
