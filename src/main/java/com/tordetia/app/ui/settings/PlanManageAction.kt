package com.tordetia.app.ui.settings

import androidx.compose.runtime.MutableState
import com.tordetia.app.TordetiaApp
import kotlinx.coroutines.CoroutineScope

/** Runs the Plan section's "manage subscription" action. */
private class PlanManageAction(
    private val app: TordetiaApp,
    private val scope: CoroutineScope,
    private val notice: MutableState<String?>,
) : () -> Unit { override fun invoke() = manage(app, scope, notice) }
