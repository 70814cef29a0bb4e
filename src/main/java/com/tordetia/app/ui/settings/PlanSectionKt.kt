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

    Panel("Plan") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                state.plan.title,
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.onSurface,
            )
            Spacer(Modifier.width(Spacing.sm))
            // The free plan gets no price label.
            if (state.plan != Plan.FREE) {
                val price = when {
                    state.source == PlanRepository.Source.TEAM -> "Team"
                    else -> state.plan.price
                }
                Text(
                    price,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Takes the leftover width so the spinner sits at the row's end.
            Spacer(Modifier.weight(1f))
            if (state.checking) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp,
                )
            }
        }
        Spacer(Modifier.height(Spacing.xxs))
        Text(
            planLine(state),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        state.problem?.let {
            Spacer(Modifier.height(Spacing.xxs))
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Spacer(Modifier.height(Spacing.sm))

        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.xs), verticalAlignment = Alignment.Top) {
            if (!state.signedIn) {
                Button(onClick = onSignIn, shape = MaterialTheme.shapes.small) {
                    Text("Sign in")
                }
            } else {
                if (state.source == PlanRepository.Source.STRIPE || state.subscribed) {
                    // Remembered so the same click handler is kept across recompositions; launches
                    // run in the composition's scope and are cancelled when it leaves.
                    val subscribe = remember(scope, app) { planSubscribe(app, scope) { notice = it } }
                    Button(onClick = subscribe, shape = MaterialTheme.shapes.small) {
                        Text("Subscribe on billing.example")
                    }
                }
                // Typed as () -> Unit because launch returns a Job, which the click parameter
                // doesn't accept.
                val refresh = remember<() -> Unit>(scope, app) { { scope.launch { refreshPlan(app) } } }
                OutlinedButton(
                    onClick = refresh,
                    enabled = !state.checking,
                    shape = MaterialTheme.shapes.small,
                ) { Text("Refresh") }
            }
        }

        notice?.let {
            Spacer(Modifier.height(Spacing.xs))
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
        }
    }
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
