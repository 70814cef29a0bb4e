package com.tordetia.app.ui.navigation

import androidx.navigation.NavHostController

import com.tordetia.app.ui.graph.GraphViewModel

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the `GraphViewModel.navigateTo` flow and navigates to every emitted route.
 */
suspend fun collectNavigateTo(vm: GraphViewModel, navController: NavHostController) {
    // Suspends until the flow completes or the caller is cancelled; routes are navigated in
    // emission order.
    vm.navigateTo.collect(FlowCollector { route -> navController.navigate(route) })
}
