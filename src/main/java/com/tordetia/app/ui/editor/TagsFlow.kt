package com.tordetia.app.ui.editor

import com.tordetia.app.data.db.Page

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each page emission becomes one tag-list emission; a null page splits as empty.
 */
internal class TagsFlow(
    private val source: Flow<Page?>,
    private val viewModel: EditorViewModel,
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        source.collect(TagSplittingCollector(collector, viewModel))
    }
}
