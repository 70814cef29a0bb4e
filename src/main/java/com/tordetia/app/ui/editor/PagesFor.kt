package com.tordetia.app.ui.editor

import com.tordetia.app.data.db.Page

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

// Forwards the page list observed for the given id; used with flatMapLatest so it
// re-subscribes whenever the id changes.
internal suspend fun FlowCollector<List<Page>>.pagesFor(viewModel: EditorViewModel, id: String) {
    // Suspends until the observed flow completes or collection is cancelled.
    emitAll(viewModel.repo.observePages(id))
}
