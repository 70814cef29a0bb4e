/*
 * Shows a trash snackbar labelled with the section's name, passing a callback that restores that
 * section through the view model by its id.
 */
package com.tordetia.app.ui.home

import androidx.compose.material3.SnackbarHostState

import com.tordetia.app.data.db.Section
import com.tordetia.app.ui.common.showUndoableTrash

suspend fun showSectionTrashUndo(
    snackbarHostState: SnackbarHostState,
    section: Section,
    viewModel: SectionsViewModel,
) {
    snackbarHostState.showUndoableTrash(section.name) { viewModel.restore(section.id) }
}
