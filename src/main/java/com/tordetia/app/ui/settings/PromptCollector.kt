package com.tordetia.app.ui.settings

import androidx.compose.runtime.MutableState
import com.tordetia.app.data.billing.Entitlements
import kotlinx.coroutines.flow.FlowCollector

/** Puts each upgrade prompt from the flow into the dialog's state. */
private class PromptCollector<T>(
    private val promptState: MutableState<Entitlements.Prompt?>,
) : FlowCollector<Entitlements.Prompt?> {
    override suspend fun emit(value: Entitlements.Prompt?) {
        // A null emission is stored as well, replacing any earlier prompt in the state.
        promptState.value = value
    }
}
