package com.tordetia.app.ui.editor

import com.tordetia.app.data.db.Page

import kotlinx.coroutines.flow.FlowCollector

internal class TagSplittingCollector(
    private val collector: FlowCollector<List<String>>,
    private val viewModel: EditorViewModel,
) : FlowCollector<Page?> {
    override suspend fun emit(value: Page?) {
        // A null page splits as an empty tag string, still emitting.
        collector.emit(viewModel.splitTags(value?.tags ?: ""))
    }
}
