package com.tordetia.app.ui.pages

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.flow.FlowCollector

internal class PagesErrorCollector(
    private val snackbarHostState: SnackbarHostState,
    private val viewModel: PagesViewModel,
) : FlowCollector<String?> {

    /**
     * Null values are skipped. createError is reset only after showSnackbar returns, so an
     * identical message can be shown again later.
     */
    override suspend fun emit(value: String?) {
        value?.let { message ->
            snackbarHostState.showSnackbar(message)
            viewModel.createError.value = null
        }
    }
}
