package com.tordetia.app.ui.editor

import com.tordetia.app.data.db.Section

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

// Same flatMapLatest pattern as the page list: forwards the section observed for the given id.
internal suspend fun FlowCollector<Section>.sectionFor(viewModel: EditorViewModel, id: String) {
    // Suspends for the life of the observed flow; cancellation ends it.
    emitAll(viewModel.repo.observeSection(id))
}
