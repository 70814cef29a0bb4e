package com.tordetia.app.ui.editor

import com.tordetia.app.data.db.Notebook

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Forwards each notebook emitted by the repository for this id.
 */
internal suspend fun FlowCollector<Notebook>.notebookFor(viewModel: EditorViewModel, id: String) {
    emitAll(viewModel.repo.observeNotebook(id))
}
