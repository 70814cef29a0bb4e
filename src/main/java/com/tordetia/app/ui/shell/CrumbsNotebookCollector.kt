package com.tordetia.app.ui.shell

import com.tordetia.app.data.db.Notebook
import kotlinx.coroutines.flow.FlowCollector

/**
 * A null notebook still emits two crumbs, the last shown as "Notebook" with no route.
 */
class CrumbsNotebookCollector<T>(private val downstream: FlowCollector<List<Crumb>>, private val notesCrumb: Crumb) : FlowCollector<T> { override suspend fun emit(value: T) { val notebook = value as Notebook?; val name = notebook?.name ?: "Notebook"; downstream.emit(listOf(notesCrumb, Crumb(name, null))) } }
