package com.tordetia.app.ui.shell

import kotlinx.coroutines.flow.FlowCollector

// Re-emits the trail with the route of its last crumb cleared.
class CrumbsTrailCollector<T>(private val downstream: FlowCollector<List<Crumb>>) : FlowCollector<T> { override suspend fun emit(value: T) { val trail = value as List<Crumb>; downstream.emit(trail.dropLast(1) + trail.last().copy(route = null)) } }
