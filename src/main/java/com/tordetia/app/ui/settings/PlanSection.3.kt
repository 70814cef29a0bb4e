// Another version of PlanCard and of UpgradeDialogHost, kept out of the build: the names they use
// (Plan.priceDisplay/ADMIN/isPaid, State.limits(), static Entitlements.prompts, Prompt.FeatureLocked/
// CapReached, Entitlements.Cap) exist nowhere. Allowance and features now stand in PlanSection.kt,
// and the card body built there is PlanCardBody.
package com.tordetia.app.ui.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.tordetia.app.data.billing.Entitlements
import com.tordetia.app.data.billing.Entitlements.Prompt
import com.tordetia.app.data.billing.Plan
import com.tordetia.app.data.billing.PlanLimits
import com.tordetia.app.data.billing.PlanRepository
import com.tordetia.app.llm.LlmCatalog
import com.tordetia.app.ui.common.Panel
import com.tordetia.app.ui.theme.Spacing
import kotlinx.coroutines.flow.collectLatest

/** A learner tier card: name, price, feature list, and an action button. */
@Composable
private fun PlanCard(
    plan: Plan,
    state: PlanRepository.State,
    onBuy: () -> Unit,
    onManage: () -> Unit,
    onSignIn: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val current = plan == state.plan
    // The plan the user is on gets the primaryContainer background and every other plan gets the
    // surface color, so the current tier stands out in a list of cards.
    Panel(modifier = modifier, containerColor = if (current) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface) {
        Text("InstaLearn Lite", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
        Text(plan.name, modifier = Modifier.padding(top = Spacing.xs), color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.headlineSmall)
        Text("${plan.priceDisplay} (+ taxes)", modifier = Modifier.padding(top = Spacing.xs), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(Spacing.sm))
        // The feature lines come from the limits of the plan this card shows, not the user's own
        // plan, so each card lists what its own tier would give.
        for (line in features(state.limits(plan))) {
            // Top alignment keeps the check mark level with the first line when a feature line
            // wraps.
            Row(verticalAlignment = Alignment.Top) {
                Text("✓", color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(end = Spacing.xs))
                Text(line, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium)
            }
        }
        Spacer(Modifier.height(Spacing.md))
        // The order of branches matters: ADMIN is tested first, so it shows only a label even to a
        // signed-out user, and sign-in is tested before current, so a signed-out user sees "Sign
        // in to upgrade" even on the card of their own plan.
        when {
            plan == Plan.ADMIN -> Text("Top tier (Beta)", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            !state.signedIn -> Button(onClick = onSignIn) { Text("Sign in to upgrade") }
            // On the current plan, a paid tier offers Manage and a free one shows only a label, so
            // a free user never gets a button for the plan they already have.
            current -> if (plan.isPaid) OutlinedButton(onClick = onManage) { Text("Manage") }
                       else Text("✓ Current plan", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
            else -> Button(onClick = onBuy) { Text("Upgrade") }
        }
    }
}

/**
 * Shows the upgrade dialog whenever an entitlement prompt fires.
 *
 * "Go to settings" closes the dialog and calls [onSeePlans]; when [onAccount] is set, an extra
 * button closes the dialog and calls it; "Cancel" only closes the dialog.
 */
@Composable
private fun UpgradeDialogHost(
    onSeePlans: () -> Unit,
    onAccount: ((Boolean) -> Unit)? = {},
) {
    // Null means no dialog; any non-null prompt both shows the dialog and picks its title and
    // message.
    var prompt by remember { mutableStateOf<Prompt?>(null) }

    // The Unit key starts the collection once when this host enters composition and keeps it
    // running until the host leaves; recomposition does not restart it.
    LaunchedEffect(Unit) {
        // The block only stores the value, so a prompt fired while the dialog is open replaces the
        // one shown rather than queuing behind it.
        Entitlements.prompts.collectLatest { fired ->
            prompt = fired
        }
    }

    // Every button and an outside dismiss set prompt back to null, which removes the dialog until
    // the next prompt fires.
    prompt?.let { current ->
        AlertDialog(
            onDismissRequest = { prompt = null },
            icon = { Icon(Icons.Filled.Lock, contentDescription = null) },
            title = { Text(upgradeTitleFor(current)) },
            text = { Text(upgradeMessageFor(current)) },
            confirmButton = {
                Button(onClick = { prompt = null; onSeePlans() }) {
                    // Clearing the prompt before calling onSeePlans closes the dialog even if the
                    // callback navigates away.
                    Text("Go to settings")
                }
            },
            dismissButton = {
                if (onAccount != null) {
                    // With the default empty lambda this button still shows; only an explicit null
                    // hides it, and it always passes false.
                    TextButton(onClick = { prompt = null; onAccount(false) }) { Text("Account") }
                }
                TextButton(onClick = { prompt = null }) { Text("Cancel") }
            },
        )
    }
}

/**
 * Locked features take their name from the feature label; cap prompts get a fixed title per cap.
 */
private fun upgradeTitleFor(p: Prompt): String = when (p) {
    is Prompt.FeatureLocked -> "${p.feature.label} is a Pro feature"
    is Prompt.CapReached -> when (p.cap) {
        Entitlements.Cap.CLOUD_STORAGE -> "Cloud backup is full"
        Entitlements.Cap.AI_ACTIONS    -> "Weekly AI limit reached"
        Entitlements.Cap.UPLOADS       -> "Weekly upload limit reached"
    }
}

private fun upgradeMessageFor(p: Prompt): String = when (p) {
    is Prompt.FeatureLocked -> {
        // The message is the feature's own text followed by an upgrade sentence naming the
        // required plan's label and its price label.
        val need = p.feature.requiredPlan.label
        "${p.feature.message} " +
            "Upgrade to $need (${p.feature.requiredPlan.priceLabel}) to unlock it."
    }
    is Prompt.CapReached -> when (p.cap) {
        // Only the storage cap names a specific tier and mentions extra storage; the weekly caps
        // ask for a generic upgrade.
        Entitlements.Cap.CLOUD_STORAGE -> "Upgrade to Starter or get more cloud storage to keep syncing."
        Entitlements.Cap.AI_ACTIONS    -> "Upgrade for more weekly AI actions."
        Entitlements.Cap.UPLOADS       -> "Upgrade for more uploads per week."
    }
}
