// Another version of PlanSection, kept out of the build: the names it uses (CheckoutSession,
// app.accounts, StripeLinks.open/openPortal, Plan.PROFESSIONAL/paid, Source.NONE, plans.restore(),
// State.portalUrl, Week.illustrations/aiCalls, planFacts, meterRow, PlanTile, DialogButtons) exist
// nowhere. Its planLine, the sign-in/plan-choice flow and the section layout now stand in
// PlanSection.kt.
package com.tordetia.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

import com.tordetia.app.data.billing.CheckoutSession
import com.tordetia.app.data.billing.Plan
import com.tordetia.app.data.billing.PlanRepository
import com.tordetia.app.data.billing.StripeLinks
import com.tordetia.app.ui.common.TordetiaDialog
import com.tordetia.app.ui.common.Panel
import com.tordetia.app.ui.common.SectionLabel
import com.tordetia.app.ui.navigation.appContainer
import com.tordetia.app.ui.theme.Spacing

/** The plan, this week's usage, and the choice of plans. */
@Composable
private fun PlanSection(onSignIn: () -> Unit) {
    val app = appContainer()
    val state = app.plans.state.collectAsState()
    // usage is collected with null as the starting value, and the meters below fall back to zero
    // while it is null.
    val usage = app.usage.week.collectAsState(null)
    // The scope belongs to this composable, so checkout, portal and restore coroutines launched
    // from it are cancelled if the section leaves composition.
    val scope = rememberCoroutineScope()
    // A single shared message slot holds text for the section. Several actions write to it and the
    // panel shows it under the plan buttons.
    val notice = remember { mutableStateOf<String?>(null) }

    // Refresh the plan as soon as this page opens.
    LaunchedEffect(Unit) { app.plans.refresh() }

    // The dialog asks the member to notice what a purchase does, then consent, before
    // they ever reach Stripe.
    var confirming by remember { mutableStateOf<Plan?>(null) }
    // The confirmation dialog appears only while confirming holds a plan. Dismissing, cancelling
    // or pressing the primary button sets confirming back to null, and that removes the dialog on
    // the next recomposition.
    confirming?.let { plan ->
        val agreed = remember(plan) { mutableStateOf(false) }
        TordetiaDialog(
            onDismiss = { confirming = null },
            title = "Get ${plan.title}",
            confirm = {
                DialogButtons(
                    primary = "Continue to payment",
                    primaryEnabled = agreed.value,
                    onPrimary = {
                        val who = app.accounts.account.value
                        if (who != null) {
                            // confirming is cleared right after this launch, so the dialog closes
                            // before the checkout call returns. A failure therefore shows up in
                            // the section's notice line, not inside the dialog. If no account is
                            // signed in, nothing is launched and the dialog simply closes.
                            scope.launch {
                                // The account id is sent as a string. On success the browser opens
                                // at the session's url, and notice is left as it was.
                                CheckoutSession.createWeb(plan, who.id.toString())
                                    .onSuccess { StripeLinks.open(it.url) }
                                    .onFailure {
                                        notice.value =
                                            "Couldn't reach payments just now. Try again in a moment."
                                    }
                            }
                        }
                        confirming = null
                    },
                    onCancel = { confirming = null }
                )
            }
        ) {
            // Each fact gets its own row with a dash in the primary colour. Top alignment keeps
            // the dash level with the first line when a long fact wraps.
            planFacts(plan).forEach { line ->
                Row(verticalAlignment = Alignment.Top) {
                    Text(
                        "–",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(end = 8.dp)
                    )
                    Text(
                        line,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
            // This hint appears for every plan except PROFESSIONAL.
            if (plan != Plan.PROFESSIONAL) {
                Text(
                    "If the Professional plan sounds like more than you need, Plus covers collections, quizzes and flashcards for the same price.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Text(
                "This is a monthly subscription, and keeping it going is what our prices pay for. You pay every month until you cancel, which you can do any time. A first payment can be refunded within 3 days if you change your mind; after that, payments aren't. Prices include VAT where it applies. Taxes are worked out for wherever you live when you pay, so you'll never be charged the wrong amount; more at studio.example/refunds.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // Payment stays disabled until the member has ticked this.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The checkbox is the only thing that writes agreed, and agreed is the only input
                // to primaryEnabled on the payment button.
                Checkbox(checked = agreed.value, onCheckedChange = { agreed.value = it })
                Text(
                    "I understand, and I'd like to continue.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            LegalLinks()
        }
    }

    SectionLabel("Your plan")
    Spacer(Modifier.height(Spacing.xs))
    Panel(Modifier.fillMaxWidth()) {
        // state is read once into st, so the plan line and every branch below see the same
        // snapshot in this pass. For example, signed out shows only Sign in. Signed in with TEAM
        // shows none of the three extras. Signed in with STRIPE shows Manage subscription and the
        // new-phone text.
        val st = state.value
        Text(
            planLine(st),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        if (!st.signedIn) {
            Spacer(Modifier.height(Spacing.sm))
            Button(onClick = onSignIn) { Text("Sign in") }
        }
        if (st.signedIn && st.source == PlanRepository.Source.STRIPE) {
            Spacer(Modifier.height(Spacing.sm))
            Button(
                onClick = {
                    val who = app.accounts.account.value ?: return@Button
                    scope.launch {
                        // The portal path also creates a web session, for PROFESSIONAL, and uses
                        // only its customerId together with st.portalUrl. st here is the value
                        // captured when this button was composed. When no account is present, the
                        // click returns early and nothing happens.
                        CheckoutSession.createWeb(Plan.PROFESSIONAL, who.id.toString())
                            .onSuccess { StripeLinks.openPortal(st.portalUrl, it.customerId) }
                            .onFailure { notice.value = "Couldn't open your billing page just now." }
                    }
                },
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant,
                    contentColor = MaterialTheme.colorScheme.onSurface
                )
            ) { Text("Manage subscription") }
        }
        // Every message from checkout, portal, restore and plan choice lands here. Each one
        // overwrites the last, so only the latest outcome is shown; null hides the line.
        val n = notice.value
        if (n != null) {
            Spacer(Modifier.height(Spacing.sm))
            Text(
                n,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall
            )
        }
        if (st.signedIn && st.source == PlanRepository.Source.NONE) {
            Spacer(Modifier.height(Spacing.sm))
            Button(
                onClick = {
                    scope.launch {
                        // restore reports whether a subscription was moved. true clears the
                        // notice, false explains that none was found, and a failure gets its own
                        // message.
                        app.plans.restore()
                            .onSuccess { moved ->
                                notice.value = if (moved) null
                                    else "No active subscription found to restore on this account."
                            }
                            .onFailure { notice.value = "Couldn't look for a subscription just now." }
                    }
                },
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant,
                    contentColor = MaterialTheme.colorScheme.onSurface
                )
            ) { Text("Restore purchases") }
        }
        // The reassurance line shows for any signed-in source other than TEAM, including STRIPE
        // and NONE.
        if (st.signedIn && st.source != PlanRepository.Source.TEAM) {
            Spacer(Modifier.height(Spacing.xs))
            Text(
                "A new phone? Your plan comes back on its own, no restore needed: everything attaches to your Tordetia account.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

    Spacer(Modifier.height(28.dp))
    SectionLabel("This week")
    Spacer(Modifier.height(Spacing.xs))
    // The limits come from the current plan, and week stays null until the usage flow first emits.
    // Both meters then count null usage as 0.
    val limits = state.value.plan.limits
    val week = usage.value
    Panel(Modifier.fillMaxWidth()) {
        // cap is null whenever illustrationsPerWeek is null. Otherwise it is that value widened to
        // Long, so 20 becomes 20L.
        meterRow(
            label = "Illustrations",
            used = week?.illustrations ?: 0,
            cap = limits.illustrationsPerWeek?.toLong().let {
                if (it == null) null else (limits.illustrationsPerWeek ?: return@let null).toLong()
            }
        )
        Spacer(Modifier.height(Spacing.sm))
        // Only the AI meter passes a softLabel. Its cap follows the same rule: null stays null,
        // and 50 becomes 50L.
        meterRow(
            label = "AI messages",
            used = week?.aiCalls ?: 0,
            cap = limits.aiCallsPerWeek?.toLong(),
            softLabel = "in the library"
        )
        Spacer(Modifier.height(Spacing.xs))
        Text(
            "Quizzes, flashcards and everything else you've made stays yours whatever plan you're on. Here's to a good streak.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }

    Spacer(Modifier.height(28.dp))
    SectionLabel("Plans")
    Spacer(Modifier.height(Spacing.xs))
    // When payments are closed, this notice is added above the tiles, but the tiles below still
    // render and still respond to choose.
    if (!StripeLinks.paymentsOpen) {
        Text(
            "Paid plans open soon. For now, everyone starts on Free.",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(Spacing.xs))
    }
    // Below a usable width the plans stack, each full width, instead of sitting
    // side by side.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val current = state.value.plan
        // choose reads state.value at click time, not at composition, so it sees the latest
        // sign-in and source. For example, signed out calls onSignIn. STRIPE gets pointed to
        // Manage subscription and no dialog opens. Any other source opens the confirmation dialog
        // for that plan.
        val choose: (Plan) -> Unit = { plan ->
            val st = state.value
            when {
                !st.signedIn -> onSignIn()
                st.source == PlanRepository.Source.STRIPE ->
                    notice.value = "Change plan any time in Manage subscription."
                else -> confirming = plan
            }
        }
        // The 560dp threshold picks the layout. At 400dp wide the paid plans stack in a Column,
        // each full width. At 800dp they sit in a Row where weight 1f gives each tile an equal
        // share of the width, minus the sm gaps.
        if (maxWidth < 560.dp) {
            Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                Plan.paid.forEach { plan ->
                    PlanTile(plan, current, Modifier.fillMaxWidth(), onChoose = { choose(plan) })
                }
            }
        } else {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                Plan.paid.forEach { plan ->
                    PlanTile(plan, current, Modifier.weight(1f), onChoose = { choose(plan) })
                }
            }
        }
    }
    Spacer(Modifier.height(Spacing.sm))
    // This footer text and the LegalLinks after it always render, whatever the width or sign-in
    // state.
    Text(
        "Prices in pounds, paid monthly through Stripe. A first payment can be refunded within 3 days; after that, payments aren't. Cancel or change plan any time in Manage subscription. Whatever you've made stays yours on every plan: a limit only stops new things being made.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
    LegalLinks()
}
