package com.tordetia.app.ui.editor

import androidx.navigation.NavHostController
import com.tordetia.app.ui.navigation.Routes
import kotlinx.coroutines.flow.FlowCollector

private class NavigateToDocumentCollector<T>(
    private val nav: NavHostController,
    private val viewModel: EditorViewModel,
) : FlowCollector<String> {
    /**
     * The route is chosen per title: the page route when opensAsWrite is true, otherwise typeDoc.
     */
    override suspend fun emit(value: String) {
        nav.navigate(
            if (viewModel.opensAsWrite(value)) Routes.page(value) else Routes.typeDoc(value),
        )
    }
}
