/*
 * Builds a NotebookPdfDownload from the app container and a composition-bound coroutine scope,
 * keeping one instance across recompositions.
 */
package com.tordetia.app.ui.common

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.tordetia.app.ui.navigation.appContainer

/** [NotebookPdfDownload] with the container and the launch scope wired in. */
@Composable
fun rememberNotebookPdfDownload(snackbar: SnackbarHostState): NotebookPdfDownload {
    val app = appContainer()
    val scope = rememberCoroutineScope()
    // A change to any key builds a fresh instance, whose busyId starts null.
    return remember(app, scope, snackbar) { NotebookPdfDownload(app, scope, snackbar) }
}
