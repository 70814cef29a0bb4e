package com.tordetia.app.ui.pages

import androidx.compose.material3.SnackbarHostState

import com.tordetia.app.data.db.Page
import com.tordetia.app.ui.common.showUndoableTrash

/** Shows an Undo snackbar for a trashed page; undo restores it. */
private suspend fun showUndoableTrashAction(
    snackbarHostState: SnackbarHostState,
    page: Page,
    viewModel: PagesViewModel,
) {
    // Blank or whitespace-only titles show as "Untitled" so the snackbar label is never empty.
    val label = page.title.ifBlank { "Untitled" }
    snackbarHostState.showUndoableTrash(label) { viewModel.restore(page.id) }
}
