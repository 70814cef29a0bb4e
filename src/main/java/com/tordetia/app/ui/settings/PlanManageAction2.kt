package com.tordetia.app.ui.settings

import androidx.compose.runtime.MutableState
import com.tordetia.app.TordetiaApp
import kotlinx.coroutines.CoroutineScope

/**
 * Invoking this delegates straight to manage with the same three arguments as PlanManageAction.
 */
private class PlanManageAction2(
    private val app: TordetiaApp,
    private val scope: CoroutineScope,
    private val notice: MutableState<String?>,
) : () -> Unit { override fun invoke() = manage(app, scope, notice) }
