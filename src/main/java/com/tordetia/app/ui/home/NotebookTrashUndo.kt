package com.tordetia.app.ui.home

import androidx.compose.material3.SnackbarHostState

import com.tordetia.app.data.db.Notebook
import com.tordetia.app.ui.common.showUndoableTrash

/** Offers Undo for a trashed notebook through the snackbar; Undo restores it. */
private suspend fun showNotebookTrashUndo(
    snackbar: SnackbarHostState,
    notebook: Notebook,
    viewModel: NotebooksViewModel,
) = showUndoableTrash(snackbar, notebook.name) { viewModel.restore(notebook.id) }
