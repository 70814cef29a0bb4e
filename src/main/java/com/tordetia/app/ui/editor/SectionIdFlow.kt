package com.tordetia.app.ui.editor

import com.tordetia.app.data.db.Page

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * One section id per page emission; null for a null page.
 */
internal class SectionIdFlow(
    private val source: Flow<Page?>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(SectionIdCollector(collector))
    }
}
