package com.tordetia.app.ui.settings

import com.tordetia.app.TordetiaApp

/** Reloads the plan list. */
private suspend fun refreshPlans(app: TordetiaApp) {
    // Suspends until refresh returns, so it must be called from a coroutine.
    app.plans.refresh()
}
