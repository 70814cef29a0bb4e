package com.tordetia.app.ui.shell

import com.tordetia.app.data.db.Notebook
import com.tordetia.app.data.db.Section
import com.tordetia.app.ui.navigation.Routes
import kotlinx.coroutines.flow.FlowCollector

/**
 * The per-emission mapper for [SectionTrailFlow]; turns each [Notebook] emission into a fresh
 * crumb trail.
 */
internal class SectionTrailCollector(
    private val downstream: FlowCollector<List<Crumb>>,
    private val notes: Crumb,
    private val section: Section,
) : FlowCollector<Notebook?> {
    override suspend fun emit(value: Notebook?) {
        // Emits a fresh three-crumb list for each notebook emission. A null notebook is labelled
        // "Notebook" but still links through section.notebookId.
        downstream.emit(
            listOf(
                notes,
                Crumb(value?.name ?: "Notebook", Routes.notebook(section.notebookId)),
                Crumb(section.name, Routes.section(section.id)),
            ),
        )
    }
}
