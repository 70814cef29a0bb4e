package com.tordetia.app.ui.shell

import com.tordetia.app.data.db.Notebook
import com.tordetia.app.data.db.Section
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * The crumb trail for a section page. Maps each [Notebook] emission of [source] to the trail
 * [notes], the notebook (named "Notebook" while it is null) and the section.
 */
internal class SectionTrailFlow(
    private val source: Flow<Notebook?>,
    private val notes: Crumb,
    private val section: Section,
) : Flow<List<Crumb>> {
    override suspend fun collect(collector: FlowCollector<List<Crumb>>) {
        // Each collect starts its own collection of source, wrapping this caller. Emissions map
        // one-to-one, with no deduplication or buffering.
        source.collect(SectionTrailCollector(collector, notes, section))
    }
}
