/*
 * Builds the settings plan section and the app-wide upgrade dialog, with the paths from both into
 * Stripe checkout and subscription management. The plan state and weekly usage come from the app
 * container and are collected into Compose state. The plan panel, the allowance rows and the plan
 * cards all render from that state. Three pieces of remembered state are shared by the helpers:
 * the notice message slot, the plan awaiting confirmation, and the agreement tick. A purchase runs
 * choose → confirmPlan → confirm dialog → confirmPurchase → buyPlan → openUrl, then watches for
 * the plan to change. Every button in the upgrade dialog clears the shown prompt before it calls
 * onward.
 */
package com.tordetia.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.tordetia.app.TordetiaApp
import com.tordetia.app.data.billing.Entitlements
import com.tordetia.app.data.billing.Meter
import com.tordetia.app.data.billing.Plan
import com.tordetia.app.data.billing.PlanLimits
import com.tordetia.app.data.billing.PlanRepository
import com.tordetia.app.data.billing.StripeLinks
import com.tordetia.app.data.billing.UsageMeter
import com.tordetia.app.data.billing.limitFor
import com.tordetia.app.llm.LlmCatalog
import com.tordetia.app.platform.Browser
import com.tordetia.app.ui.common.Panel
import com.tordetia.app.ui.common.SectionLabel
import com.tordetia.app.ui.common.TordetiaDialog
import com.tordetia.app.ui.navigation.appContainer
import com.tordetia.app.ui.theme.LocalTordetiaSemanticColors
import com.tordetia.app.ui.theme.Spacing
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Formats the day number with the full month name in UK English; day() uses it for renewal and
 * cancellation dates.
 */
private val DAY = DateTimeFormatter.ofPattern("d MMMM", Locale.UK)

/**
 * Adds the full weekday name in front of the day and month; it is used only for the date the
 * weekly allowances come back.
 */
private val WEEKDAY = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.UK)

/** Opens settings with the plan section in view. Marks the plan request as pending first. */
fun NavHostController.openPlanSettings() {
    // The flag is set before navigate runs, so it is already true when the settings destination is
    // entered.
    PlanRequest.pending = true
    // popUpTo with inclusive removes any settings entry already on the back stack, and
    // launchSingleTop stops a second copy being pushed, so repeated calls leave exactly one
    // settings screen.
    navigate("settings") {
        popUpTo("settings") { inclusive = true }
        launchSingleTop = true
    }
}

/**
 * The app-wide upgrade prompt, observed from [com.tordetia.app.data.billing.Entitlements].
 *
 * Shows the most recently posted [Entitlements.Prompt] until it is dismissed.
 */
@Composable
fun UpgradeDialogHost(
    onSeePlans: () -> Unit,
    onAccount: ((Boolean) -> Unit)? = { _ -> },
) {
    val app = appContainer()
    // The prompt is held in remember rather than rememberSaveable, so it survives recomposition
    // but not recreation of the host.
    val promptState = remember { mutableStateOf<Entitlements.Prompt?>(null) }
    // The effect is keyed on the container, so collection starts once and restarts only if the
    // container changes; each emitted prompt replaces whatever is shown, even if the user has not
    // answered it yet.
    LaunchedEffect(app) {
        app.entitlements.prompts.collect { next -> promptState.value = next }
    }
    // With no prompt the host returns before composing anything, so no dialog exists until the
    // flow emits.
    val prompt = promptState.value ?: return

    // A null onAccount becomes a no-op, so a sign-in prompt still shows its account buttons, but
    // they only close the dialog. onConfirm is remembered keyed on onSeePlans so that it calls the
    // latest callback.
    TordetiaDialog(
        onDismiss = remember { { promptState.value = null } },
        title = prompt.title,
        onConfirm = remember(onSeePlans) {
            {
                // Clearing the prompt before calling onSeePlans closes the dialog before any
                // navigation happens.
                promptState.value = null
                onSeePlans()
            }
        },
        buttons = { dialogButtons(prompt, onAccount ?: {}, onSeePlans, promptState) },
        content = { dialogMessage(prompt) },
    )
}

/**
 * Converts epoch milliseconds to a date in the device's current time zone, so the same instant can
 * show a different day on devices set to different zones.
 */
private fun day(at: Long): String =
    Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()).format(DAY)

/** The plan, this week's usage, and the choice of plans. */
@Composable
fun PlanSection(onSignIn: () -> Unit) {
    val app = appContainer()
    // Recomposes the whole section whenever the repository publishes a new plan state.
    val state = app.plans.state.collectAsState()
    // Null until the first week arrives, so every meter reads 0 until then.
    val usage = app.usage.week.collectAsState(null)
    // Coroutines started here are cancelled when the section leaves composition; the plan watch in
    // buyPlan and manage uses the application scope instead, so it outlives this screen.
    val scope = rememberCoroutineScope()
    val notice = remember { mutableStateOf<String?>(null) }

    // Refresh the plan as soon as this page opens.
    LaunchedEffect(Unit) { app.plans.refresh() }

    // The dialog asks the member to notice what a purchase does, then consent, before
    // they ever reach Stripe.
    val confirming = remember { mutableStateOf<Plan?>(null) }
    // A non-null plan shows the confirm dialog. The tick is remembered per plan, so opening the
    // dialog for a different plan starts unticked again.
    confirming.value?.let { plan ->
        val agreed = remember(plan) { mutableStateOf(false) }
        TordetiaDialog(
            onDismiss = { setConfirming(confirming, null) },
            title = "Get ${plan.title}",
            buttons = { confirmButtons(scope, app, plan, confirming, agreed, notice) },
        ) {
            agreementSection(plan, agreed)
        }
    }

    SectionLabel("Your plan")
    Spacer(Modifier.height(Spacing.xs))
    Panel(Modifier.fillMaxWidth()) {
        val st = state.value
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                st.plan.title,
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.onSurface,
            )
            Spacer(Modifier.width(Spacing.sm))
            // The Free plan shows no price. A plan given through the team source shows the word
            // Team instead of the plan's own price.
            if (st.plan != Plan.FREE) {
                val price = when {
                    st.source == PlanRepository.Source.TEAM -> "Team"
                    else -> st.plan.price
                }
                Text(
                    price,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(Modifier.weight(1f))
            // The spinner appears only while the repository reports a check in progress; the same
            // flag disables Refresh below.
            if (st.checking) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp,
                )
            }
        }
        Spacer(Modifier.height(Spacing.xxs))
        Text(
            planLine(st),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        st.problem?.let {
            Spacer(Modifier.height(Spacing.xxs))
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Spacer(Modifier.height(Spacing.sm))

        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.xs), verticalAlignment = Alignment.Top) {
            // Signed-out users get only Sign in. Signed-in users always get Refresh, and get
            // Manage subscription only when the plan comes from Stripe or the state reports a
            // subscription.
            if (!st.signedIn) {
                Button(onClick = onSignIn, shape = MaterialTheme.shapes.small) {
                    Text("Sign in")
                }
            } else {
                if (st.source == PlanRepository.Source.STRIPE || st.subscribed) {
                    // Keyed on scope and app only. The notice state is a remembered object, so
                    // capturing it does not need a key.
                    val subscribe = remember(scope, app) { { manage(app, scope, notice) } }
                    Button(onClick = subscribe, shape = MaterialTheme.shapes.small) {
                        Text("Manage subscription")
                    }
                }
                // The refresh runs in the composition scope, so leaving the section cancels a
                // refresh still in progress.
                val refresh = remember<() -> Unit>(scope, app) { { scope.launch { refreshPlans(app) } } }
                OutlinedButton(
                    onClick = refresh,
                    enabled = !st.checking,
                    shape = MaterialTheme.shapes.small,
                ) { Text("Refresh") }
            }
        }

        // One message slot serves checkout, billing page and plan choice alike. The latest message
        // replaces the earlier one, and it stays until something else replaces or clears it.
        notice.value?.let {
            // The notice uses the primary colour, while the problem line above uses the muted
            // variant colour.
            Spacer(Modifier.height(Spacing.xs))
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
        }
    }

    Spacer(Modifier.height(28.dp))
    SectionLabel("This week")
    Spacer(Modifier.height(Spacing.xs))
    Panel(Modifier.fillMaxWidth()) {
        // Before the first week arrives, usage.value is null and every row reads 0; the limits
        // follow the current plan, so they change as soon as the plan does.
        allowanceRows(usage.value, state.value.plan.limits, app)
    }

    Spacer(Modifier.height(28.dp))
    SectionLabel("Plans")
    Spacer(Modifier.height(Spacing.xs))
    // When payments are closed, this banner appears above the cards and each paid card shows
    // Coming soon instead of an action.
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
        // Reads state.value when clicked, not at composition, so the branch always uses the latest
        // plan state. Signed-out users are sent to sign in. Stripe subscribers are told to use
        // Manage subscription. Everyone else gets the confirm dialog for the chosen plan.
        val choose: (Plan) -> Unit = { plan ->
            val st = state.value
            when {
                !st.signedIn -> onSignIn()
                st.source == PlanRepository.Source.STRIPE ->
                    notice.value = "Change plan any time in Manage subscription."
                else -> confirmPlan(plan, confirming)
            }
        }
        // The grid is composed inside BoxWithConstraints because PlanGrid reads maxWidth from that
        // scope to pick its column count.
        PlanGrid(state.value, onBuy = choose, onManage = { manage(app, scope, notice) }, onSignIn = onSignIn)
    }
    Spacer(Modifier.height(Spacing.sm))
    Text(
        "Prices in pounds, paid monthly through Stripe. A first payment can be refunded within 3 days; after that, payments aren't. Cancel or change plan any time in Manage subscription. Whatever you've made stays yours on every plan: a limit only stops new things being made.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
    LegalLinks()
}

/**
 * The first matching branch wins, so order matters. Signed-out comes before expiry. Expiry comes
 * before team, so an expired team plan reads as running on Free. Past-due comes before
 * cancellation, so a Stripe plan that is both past due and cancelling shows the payment message. A
 * Stripe plan with no renewal time falls back to a line without a date.
 */
private fun planLine(s: PlanRepository.State): String = when {
    !s.signedIn ->
        "You're not signed in. Tordetia needs a free account, and every plan belongs to one: sign in to start on Free or to upgrade."
    s.expired ->
        "Tordetia hasn't been able to confirm your plan for 30 days, so it's running on Free until it can check again."
    s.source == PlanRepository.Source.TEAM ->
        "Given to the Tordetia team: everything included, nothing to pay."
    s.source == PlanRepository.Source.STRIPE && s.status == "past_due" ->
        "Your last payment didn't go through. Update your card in Manage subscription to keep ${s.plan.title}."
    s.source == PlanRepository.Source.STRIPE && s.cancelAtPeriodEnd ->
        s.renewsAt?.let {
            "Cancelled: ${s.plan.title} stays until ${day(it)}, then you're on Free. You won't be charged again."
        } ?: "Cancelled: you won't be charged again."
    s.source == PlanRepository.Source.STRIPE ->
        s.renewsAt?.let { "Renews on ${day(it)}." } ?: "Paid monthly."
    else ->
        "Free, for as long as you like. Upgrade any time; your notes stay exactly as they are."
}

/** Reloads the plan. */
private suspend fun refreshPlans(app: TordetiaApp) {
    // Called from the Refresh button's coroutine; the spinner and the disabled state come from the
    // repository's own checking flag.
    app.plans.refresh()
}

/** Links to the privacy policy and the terms; each opens its text in a dialog. */
@Composable
internal fun LegalLinks() {
    // Holds which legal text is open; null means no dialog. Only one text can be open at a time,
    // and the second button replaces the first.
    var open by remember { mutableStateOf<LegalDoc?>(null) }
    Row(horizontalArrangement = Arrangement.spacedBy(Spacing.xs)) {
        TextButton(onClick = { open = LegalDoc.PRIVACY }) { Text(LegalDoc.PRIVACY.title) }
        TextButton(onClick = { open = LegalDoc.TERMS }) { Text(LegalDoc.TERMS.title) }
    }
    open?.let { doc ->
        TordetiaDialog(
            onDismiss = { open = null },
            title = doc.title,
            buttons = { TextButton(onClick = { open = null }) { Text("Close") } },
        ) {
            // Caps the dialog body at 420dp and scrolls inside it, so a long legal text cannot
            // push the Close button off screen.
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                Text(doc.text(), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

// ── Weekly allowances ──────────────────────────────────────────────────

/** One weekly-allowance row: label + `used of limit`, a progress bar (or "no limit"). */
@Composable
private fun Allowance(label: String, used: Int, limit: Int?) {
    // A null limit shows the used count with "no limit" and no progress bar; any other limit shows
    // "used of limit" and a bar.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyLarge)
        Text(
            if (limit == null) "$used used · no limit" else "$used of $limit used",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
        )
    }
    if (limit != null) {
        Spacer(Modifier.height(Spacing.xxs))
        // Dividing by a limit of at least 1 avoids dividing by zero, and the clamp keeps the bar
        // between empty and full. For example, 2 of 10 gives 0.2; 7 of 5 gives 1.4, which clamps
        // to 1.0; a limit of 0 with 3 used gives 3/1, which clamps to 1.0.
        val progress = remember(used, limit) { (used.toFloat() / limit.coerceAtLeast(1)).coerceIn(0f, 1f) }
        LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
    }
}

/**
 * Lays out the weekly meters. A null week counts as zero use. AI actions and uploads always get a
 * row, even with no limit. Flashcards get a row only when the plan sets a weekly flashcard limit.
 */
@Composable
private fun ColumnScope.allowanceRows(
    week: UsageMeter.Week?,
    limits: PlanLimits,
    app: TordetiaApp,
) {
    Allowance("AI actions", week?.aiActions ?: 0, limits.limitFor(Meter.AI_ACTIONS))
    Spacer(Modifier.height(Spacing.sm))
    Allowance("Materials added", week?.uploads ?: 0, limits.limitFor(Meter.UPLOADS))
    limits.flashcardsPerWeek?.let {
        Spacer(Modifier.height(Spacing.sm))
        Allowance("Flashcards made", week?.flashcards ?: 0, it)
    }
    Spacer(Modifier.height(Spacing.sm))
    // The comeback date is the start of today's week moved on by one week and formatted with
    // WEEKDAY; it is computed on each composition from app.usage.today().
    Text(
        "One AI action is one press: Expand, a chat message, Make flashcards, Key points, marking an " +
            "answer. Auto-elevate never counts. Allowances come back on " +
            UsageMeter.weekStart(app.usage.today()).plusWeeks(1).format(WEEKDAY) + ".",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

// ── Plan cards ─────────────────────────────────────────────────────────

/** The user-facing feature list for a limit set, shown on each plan card. */
private fun features(l: PlanLimits): List<String> = buildList {
    // A null limit means the plan has no cap, so each line switches to its unlimited wording.
    add(l.notebooks?.let { "$it notebooks" } ?: "Unlimited notebooks")
    add(l.aiActionsPerWeek?.let { "$it AI actions a week" } ?: "Unlimited AI actions")
    // The upload count is written in the singular only when it is exactly 1.
    add(l.uploadsPerWeek?.let { if (it == 1) "1 material upload a week" else "$it material uploads a week" } ?: "Unlimited material uploads")
    // Models this tier can use, listed in reverse ability order.
    val models = LlmCatalog.BY_ABILITY.reversed().filter { it.id in l.models }.map { it.displayName }
    add("AI models: " + models.joinToString(", "))
    // With no weekly flashcard cap, the card lists Flashcard Review instead of an
    // unlimited-flashcards line.
    add(l.flashcardsPerWeek?.let { "Make up to $it flashcards a week" } ?: "Flashcard Review")
    // PDF export and account backup appear only on plans that enable them; the last line is added
    // to every plan.
    if (l.pdfExport) add("Download notebooks as PDF")
    if (l.accountBackup) add("Account backup")
    add("Auto-elevate, The Web, Goals and Progress")
}

/**
 * Lays out one card per Plan entry in declaration order. The column count is split by the chunked
 * call, so, for example, three plans at two columns give a row of two followed by a row of one.
 */
@Composable
private fun BoxWithConstraintsScope.PlanGrid(
    state: PlanRepository.State,
    onBuy: (Plan) -> Unit,
    onManage: () -> Unit,
    onSignIn: () -> Unit,
) {
    // Two cards per row once the available width allows it, one otherwise.
    val columns = if (maxWidth >= 560.dp) 2 else 1
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        // Each card gets weight 1f in its row, so the cards in a row share the width equally.
        Plan.entries.chunked(columns).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { plan ->
                    PlanCard(
                        plan = plan,
                        state = state,
                        onBuy = { onBuy(plan) },
                        onManage = onManage,
                        onSignIn = onSignIn,
                        modifier = Modifier.weight(1f),
                    )
                }
                // Keeps a card in an incomplete last row at the same width as the others.
                if (row.size < columns) {
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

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
    // The current plan's card is highlighted with the primary container colour; it is also the
    // first branch of the action choice in the body.
    val current = plan == state.plan
    Panel(modifier = modifier, color = if (current) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface) {
        PlanCardBody(plan, state, current, onBuy, onManage, onSignIn)
    }
}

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
    // Same test as the Manage subscription button in PlanSection, so a paying user's cards send
    // them to Stripe's management page instead of starting a new checkout.
    val paid = state.source == PlanRepository.Source.STRIPE || state.subscribed
    // The first matching branch wins. The current plan always shows "Your plan", even when it is
    // Free or given to the team. The Free card otherwise never has an action. Team holders get no
    // action on any other card.
    when {
        current -> Text(
            "Your plan",
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.primary,
        )

        plan == Plan.FREE -> {}
        state.source == PlanRepository.Source.TEAM -> {/* team plans offer no purchase action */
        }

        // Closed payments are checked before sign-in, so a signed-out user sees Coming soon rather
        // than Sign in on paid cards.
        !StripeLinks.paymentsOpen -> Text(
            "Coming soon",
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        !state.signedIn -> OutlinedButton(
            onClick = onSignIn,
            shape = MaterialTheme.shapes.small
        ) { Text("Sign in") }
        // For a paying user, a switch opens the management page through onManage; only non-paying
        // signed-in users reach onBuy and the confirm dialog.
        paid -> OutlinedButton(
            onClick = onManage,
            shape = MaterialTheme.shapes.small
        ) { SwitchLabel(plan) }
        else -> Button(onClick = onBuy, shape = MaterialTheme.shapes.small) {
            BuyLabel(plan)
        }
    }
}

/**
 * Declared on RowScope because it is used as button content, which Material buttons lay out in a
 * row.
 */
@Composable
private fun RowScope.SwitchLabel(
    plan: Plan,
) {
    Text(text = "Switch to ${plan.title}")
}

@Composable
private fun RowScope.BuyLabel(
    plan: Plan,
) {
    Text(text = "Get ${plan.title}")
}

// ── The upgrade dialog's parts ─────────────────────────────────────────

private fun setPrompt(promptState: MutableState<Entitlements.Prompt?>, prompt: Entitlements.Prompt?) {
    // The only writer of the prompt in the button helpers; null closes the dialog, because the
    // host returns early on null.
    promptState.value = prompt
}

/** Closes the upgrade dialog and opens the account screen in registration mode. */
private fun accountClick(onAccount: (Boolean) -> Unit, promptState: MutableState<Entitlements.Prompt?>) {
    // true selects registration mode. The prompt is cleared before navigating, as in the other
    // actions.
    setPrompt(promptState, null)
    onAccount(true)
}

/** Closes the upgrade dialog and opens the account screen in sign-in mode. */
private fun signInAction(onAccount: (Boolean) -> Unit, promptState: MutableState<Entitlements.Prompt?>) {
    // The prompt is cleared first so the dialog is closed before navigating. false selects sign-in
    // mode.
    setPrompt(promptState, null)
    onAccount(false)
}

/** Closes the upgrade dialog and opens the plans list. */
private fun seePlansAction(onSeePlans: () -> Unit, promptState: MutableState<Entitlements.Prompt?>) {
    // Same order as the other actions: the dialog closes, then the plans list opens.
    setPrompt(promptState, null)
    onSeePlans()
}

/** The upgrade dialog's buttons: account actions for a sign-in prompt, otherwise a link to the plans. */
@Composable
private fun RowScope.dialogButtons(
    shown: Entitlements.Prompt,
    onAccount: (Boolean) -> Unit,
    onSeePlans: () -> Unit,
    promptState: MutableState<Entitlements.Prompt?>,
) {
        // Remembered without keys, because promptState is a remembered object that stays the same
        // across recompositions.
        val dismiss = remember { { setPrompt(promptState, null) } }
        TextButton(onClick = dismiss) { Text("Not now", maxLines = 1) }
        // A sign-in prompt gets three buttons: Not now, Create account and Sign in. Any other
        // reason gets Not now and one button leading to the plans.
        if (shown.reason == Entitlements.Reason.SIGN_IN) {
            val shape = MaterialTheme.shapes.small
            val create = remember(onAccount) { { accountClick(onAccount, promptState) } }
            OutlinedButton(onClick = create, shape = shape) {
                Text("Create account", maxLines = 1)
            }
            val signInShape = MaterialTheme.shapes.small
            val signIn = remember(onAccount) { { signInAction(onAccount, promptState) } }
            Button(onClick = signIn, shape = signInShape) { Text("Sign in", maxLines = 1) }
        } else {
            val shape = MaterialTheme.shapes.small
            val seePlans = remember(onSeePlans) { { seePlansAction(onSeePlans, promptState) } }
            Button(onClick = seePlans, shape = shape) {
                // Names the plan that would unlock the feature when the prompt carries one;
                // otherwise it falls back to a generic label.
                val label = shown.unlockedBy?.let { "See ${it.title}" } ?: "See plans"
                Text(label)
            }
        }
}

/**
 * The dialog body is just the prompt's message in the muted variant colour.
 */
@Composable
private fun ColumnScope.dialogMessage(shown: Entitlements.Prompt) {
    Text(
        text = shown.message,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

// ── Buying and managing ────────────────────────────────────────────────

private fun planState(state: androidx.compose.runtime.State<PlanRepository.State>) = state.value
private fun weekState(state: androidx.compose.runtime.State<UsageMeter.Week>) = state.value
private fun noticeText(notice: MutableState<String?>) = notice.value
/**
 * Overwrites the single notice slot; null clears it. This is how openUrl reports each outcome.
 */
private fun setNotice(notice: MutableState<String?>, s: String?) { notice.value = s }

/** Opens [url] in the reader's browser; false if nothing could be opened. */
private suspend fun openPlanUrl(url: String): Boolean = Browser.open(url)

/** Opens [url] in the browser off the main thread and reports the outcome in [notice]. */
private fun openUrl(
    scope: kotlinx.coroutines.CoroutineScope,
    notice: MutableState<String?>,
    url: String?,
    after: String?,
) {
    // A null URL is reported as needing sign-in, and no coroutine is started.
    if (url == null) {
        setNotice(notice, "Sign in first: a plan belongs to your account.")
        return
    }
    // The launch returns at once, so callers carry on before the browser has opened or the notice
    // has changed.
    scope.launch {
        // Opening the browser runs on the IO dispatcher; the result comes back to the launching
        // context before the notice is written.
        val opened = withContext(Dispatchers.IO) { openPlanUrl(url) }
        // On success the notice becomes the caller's message, which clears it when that message is
        // null; on failure the URL itself is shown so the user can open it by hand.
        setNotice(
            notice,
            if (opened) after
            else "Couldn't open your browser. The page is $url",
        )
    }
}

/** Fetches the checkout page for [plan], opens it, and starts watching for the plan to change. */
private fun buyPlan(
    scope: kotlinx.coroutines.CoroutineScope,
    app: TordetiaApp,
    notice: MutableState<String?>,
    plan: Plan,
) {
    // The checkout URL is fetched in the composition scope, so leaving the section before it
    // returns cancels the purchase flow.
    scope.launch {
        val url = app.plans.checkoutUrl(plan)
        // openUrl starts its own coroutine, so the browser may still be opening when the watch
        // below begins.
        openUrl(
            scope,
            notice,
            url,
            "Finish paying in your browser. Tordetia switches to ${plan.title} by itself a few seconds after you pay.",
        )
        if (url != null) {
            // The watch runs in the application scope, so it continues after the settings screen
            // is closed.
            app.plans.watchForChange(app.applicationScope)
        }
    }
}

private fun getConfirming(confirming: MutableState<Plan?>) = confirming.value
private fun setConfirming(confirming: MutableState<Plan?>, plan: Plan?) { confirming.value = plan }
private fun isAgreed(agreed: MutableState<Boolean>) = agreed.value
private fun setAgreed(agreed: MutableState<Boolean>, isAgreed: Boolean) { agreed.value = isAgreed }

// Marks the given plan as the one awaiting confirmation.
private fun confirmPlan(plan: Plan, confirming: MutableState<Plan?>) {
    // Setting a plan here shows the confirm dialog on the next recomposition of PlanSection.
    confirming.value = plan
}

/**
 * The dialog is closed first, then the checkout flow starts; the expression evaluates to Unit.
 */
private fun confirmPurchase(
    plan: Plan,
    confirming: MutableState<Plan?>,
    scope: kotlinx.coroutines.CoroutineScope,
    app: TordetiaApp,
    notice: MutableState<String?>,
) = setConfirming(confirming, null).also { buyPlan(scope, app, notice, plan) }

@Composable
private fun RowScope.confirmButtons(
    scope: CoroutineScope,
    app: TordetiaApp,
    plan: Plan,
    confirming: MutableState<Plan?>,
    agreed: MutableState<Boolean>,
    notice: MutableState<String?>,
) {
    // Cancel only clears the plan awaiting confirmation; the tick is reset because a new agreement
    // state is remembered for the next plan.
    val dismiss = remember { { setConfirming(confirming, null) } }
    TextButton(onClick = dismiss) { Text("Cancel") }
    // The Subscribe handler is remembered keyed on scope, app and plan, so a different plan gets a
    // fresh handler.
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
        // Ticking writes the shared agreement state. confirmButtons reads that same state for the
        // Subscribe button's enabled flag, so the tick enables it on the next recomposition.
        Checkbox(
            checked = isAgreed(agreed),
            onCheckedChange = remember(agreed) { { checked: Boolean -> setAgreed(agreed, checked) } },
        )
        Spacer(Modifier.width(Spacing.xs))
        Text(
            "I want ${plan.title} to start straight away, and I understand that I then lose my 14-day right to cancel.",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    // The legal links open their own dialog, which appears over the confirm dialog without closing
    // it.
    LegalLinks()
}

/**
 * Opens Stripe's subscription management page and watches the plans for the change it makes.
 */
internal fun manage(app: TordetiaApp, scope: CoroutineScope, notice: MutableState<String?>) {
    // manageUrl() may be null, and openUrl then shows the sign-in notice instead of opening a
    // page.
    openUrl(
        scope,
        notice,
        app.plans.manageUrl(),
        "Stripe's page is open in your browser. Changes show here a few seconds after you make them.",
    )
    // The watch is started in the application scope, so it keeps watching for the change after
    // this screen is gone.
    app.plans.watchForChange(app.applicationScope)
}
