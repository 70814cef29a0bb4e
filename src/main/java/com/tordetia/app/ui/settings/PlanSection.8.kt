package com.tordetia.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tordetia.app.data.billing.Plan
import com.tordetia.app.data.billing.PlanRepository
import com.tordetia.app.data.billing.StripeLinks
import com.tordetia.app.ui.theme.LocalTordetiaSemanticColors
import com.tordetia.app.ui.theme.Spacing

// Body of a plan card: the title and price, the feature list and the action
// that fits the plan and the signed-in state.
@Composable
private fun ColumnScope.PlanCardBody(
    plan: Plan,
    state: PlanRepository.State,
    current: Boolean,
    onBuy: () -> Unit,
    onManage: () -> Unit,
    onSignIn: () -> Unit,
) {
    Row(verticalAlignment = Alignment.Bottom) {
        // The weight pushes the price to the end of the row.
        Text(
            plan.title,
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.weight(1f),
        )
        Text(
            plan.price,
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    Spacer(Modifier.height(Spacing.xs))
    val good = LocalTordetiaSemanticColors.current.success
    for (line in features(plan.limits)) {
        Row(
            Modifier.padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no description because the text beside it carries the meaning.
            Icon(
                Icons.Outlined.Check,
                contentDescription = null,
                tint = good,
                modifier = Modifier.size(16.dp)
            )
            Spacer(Modifier.width(Spacing.xs))
            Text(
                line,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
    }
    Spacer(Modifier.height(Spacing.sm))
    // Either a STRIPE source or an active subscription counts as paid. A paid user then gets
    // Manage rather than Buy on every non-current paid card.
    val paid = state.source == PlanRepository.Source.STRIPE || state.subscribed
    // Branch order decides the action, and the first match wins: the current plan shows its label,
    // then FREE and team cards show nothing, then closed payments show "Coming soon". So, while
    // payments are closed, signed-out users get no sign-in prompt.
    when {
        current -> Text(
            "Your plan",
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.primary,
        )

        plan == Plan.FREE -> {}
        state.source == PlanRepository.Source.TEAM -> {/* team plans offer no purchase action */
        }

        !StripeLinks.paymentsOpen -> Text(
            "Coming soon",
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // This is checked before paid, so a signed-out user never sees Manage or Buy.
        !state.signedIn -> OutlinedButton(
            onClick = onSignIn,
            shape = MaterialTheme.shapes.small
        ) { Text("Sign in") }
        paid -> OutlinedButton(
            onClick = onManage,
            shape = MaterialTheme.shapes.small
        ) { PlanCardOutlinedLabel(plan) }
        else -> Button(onClick = onBuy, shape = MaterialTheme.shapes.small) {
            PlanCardButtonLabel(plan)
        }
    }
}
