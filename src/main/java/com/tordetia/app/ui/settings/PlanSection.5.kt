package com.tordetia.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.tordetia.app.TordetiaApp
import com.tordetia.app.data.billing.Plan
import com.tordetia.app.ui.theme.Spacing
import kotlinx.coroutines.CoroutineScope

/**
 * Cancel and Subscribe for the plan held in confirming; Cancel clears confirming back to null.
 */
@Composable
private fun RowScope.confirmButtons(
    scope: CoroutineScope,
    app: TordetiaApp,
    plan: Plan,
    confirming: MutableState<Plan?>,
    agreed: MutableState<Boolean>,
    notice: MutableState<String>,
) {
    // Remembered so Cancel gets the same lambda on every recomposition instead of a new one.
    val dismiss = remember { { setConfirming(confirming, null) } }
    TextButton(onClick = dismiss) { Text("Cancel") }
    val buttonShape = MaterialTheme.shapes.small
    // The purchase button stays disabled until the agreement box is ticked.
    Button(
        onClick = remember(scope, app, plan) { { confirmPurchase(plan, confirming, scope, app, notice) } },
        enabled = isAgreed(agreed),
        shape = buttonShape,
    ) {
        Text("Subscribe")
    }
}

/**
 * Explains the plan's price and refund terms, asks the user to tick the agreement
 * checkbox and shows the links to the full texts.
 */
@Composable
private fun ColumnScope.agreementSection(plan: Plan, agreed: MutableState<Boolean>) {
    Text(
        "${plan.title} is ${plan.price}, paid through Stripe. It starts as soon as you pay and renews every month until you cancel in Manage subscription.",
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.bodyMedium,
    )
    Spacer(Modifier.height(Spacing.sm))
    Text(
        "Changed your mind? Ask within 3 days of your first payment and it's refunded in full. After that, payments aren't refunded: cancelling stops the next one, and you keep ${plan.title} until the end of the month you've paid for.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
    Spacer(Modifier.height(Spacing.sm))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // This checkbox writes the same agreed state that enables Subscribe, so ticking it is the
        // only way to make the purchase button usable.
        Checkbox(
            checked = isAgreed(agreed),
            onCheckedChange = remember(agreed) { { checked: Boolean -> setAgreed(agreed, checked) } },
        )
        Spacer(Modifier.width(Spacing.xs))
        // The consent wording sits beside the checkbox so the box that enables Subscribe is the
        // acknowledgement itself.
        Text(
            "I want ${plan.title} to start straight away, and I understand that I then lose my 14-day right to cancel.",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    LegalLinks()
}

/**
 * Opens Stripe's subscription management page and watches the plans for the change it makes.
 */
internal fun manage(app: TordetiaApp, scope: CoroutineScope, notice: MutableState<String>) {
    open(
        scope,
        notice,
        app.plans.manageUrl(),
        "Stripe's page is open in your browser. Changes show here a few seconds after you make them.",
    )
    // Watches on the application scope rather than the caller's scope, so the watch keeps running
    // if this screen's scope is cancelled while the user is in the browser.
    app.plans.watchForChange(app.applicationScope)
}
