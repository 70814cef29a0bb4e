// Another version of the plan header, kept out of the build: app.planRepository and its plan/
// checking/account/subscribed flows, app.billingClient and openWebLink exist nowhere. The header
// panel itself now stands in PlanSection.kt.
package com.tordetia.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.tordetia.app.TordetiaApp
import com.tordetia.app.data.billing.Plan
import com.tordetia.app.data.billing.PlanRepository
import com.tordetia.app.ui.theme.Spacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

@Composable
private fun ColumnScope.PlanSection(app: TordetiaApp, onSignIn: () -> Unit) {
    val scope = rememberCoroutineScope()
    val repo = app.planRepository
    // Keyed on repo so the combined flow is built once and collection isn't restarted on every
    // recomposition; combine emits only after all four flows have emitted.
    val stateFlow = remember(repo) {
        combine(repo.plan, repo.checking, repo.account, repo.subscribed) { plan, checking, account, subscribed ->
            PlanUiState(plan, checking, account != null, subscribed)
        }
    }
    // Until the first combined value arrives this shows the defaults: free plan, not checking,
    // signed out.
    val state by stateFlow.collectAsStateWithLifecycle(PlanUiState())
    // Held only in this composition, so the notice is gone once the section leaves the screen.
    var notice by remember { mutableStateOf<String?>(null) }

    // The panel this drew now stands in PlanSection.kt, over PlanRepository.State.
}

private fun planSubscribe(
    app: TordetiaApp,
    scope: CoroutineScope,
    onNotice: (String?) -> Unit
): () -> Unit = {
    // Opens the billing page; when no link comes back, the manage message is shown instead.
    scope.launch {
        // Clears any earlier notice first so an old message doesn't stay up during a new attempt.
        onNotice(null)
        val url = app.billingClient.createPortalUrl(null)
        if (url != null) openWebLink(app, url) else onNotice(app.billingClient.manageMessage())
    }
}

private fun refreshPlan(app: TordetiaApp) {
    app.planRepository.refresh()
}

/**
 * A data class, so an emission equal to the current state doesn't trigger recomposition.
 */
private data class PlanUiState(
    val plan: Plan = Plan.FREE,
    val checking: Boolean = false,
    val signedIn: Boolean = false,
    val subscribed: Boolean = false,
    val source: PlanRepository.Source? = null,
    val problem: String? = null,
)
