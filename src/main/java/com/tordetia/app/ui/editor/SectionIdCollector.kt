package com.tordetia.app.ui.editor

import com.tordetia.app.data.db.Page

import kotlinx.coroutines.flow.FlowCollector

internal class SectionIdCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Page?> {
    /**
     * A null page emits null rather than being skipped.
     */
    override suspend fun emit(value: Page?) {
        collector.emit(value?.sectionId)
    }
}
