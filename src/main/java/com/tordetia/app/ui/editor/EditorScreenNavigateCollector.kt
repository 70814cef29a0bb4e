package com.tordetia.app.ui.editor

import androidx.navigation.NavHostController
import com.tordetia.app.ui.navigation.Routes
import kotlinx.coroutines.flow.FlowCollector

class EditorScreenNavigateCollector(
    private val navController: NavHostController,
) : FlowCollector<String> {
    /**
     * Every emitted string causes one navigate call to Routes.page with that value, including
     * repeats.
     */
    override suspend fun emit(value: String) {
        navController.navigate(Routes.page(value))
    }
}
