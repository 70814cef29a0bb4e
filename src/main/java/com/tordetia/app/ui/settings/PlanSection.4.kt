package com.tordetia.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.tordetia.app.TordetiaApp
import com.tordetia.app.data.billing.Entitlements
import com.tordetia.app.data.billing.Plan
import com.tordetia.app.data.billing.PlanRepository
import com.tordetia.app.data.billing.UsageMeter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Closes the upgrade dialog and opens the account screen in sign-in mode. */
private fun signInAction(onAccount: (Boolean) -> Unit, promptState: MutableState<Entitlements.Prompt?>) {
    // The prompt is cleared first so the dialog is closed before navigating. true selects sign-in
    // mode.
    setPrompt(promptState, null)
    onAccount(true)
}

/** Closes the upgrade dialog and opens the plans list. */
private fun seePlansAction(onSeePlans: () -> Unit, promptState: MutableState<Entitlements.Prompt?>) {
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
        val dismiss = remember { { setPrompt(promptState, null) } }
        TextButton(onClick = dismiss) { Text("Not now", maxLines = 1) }
        if (shown.reason == Entitlements.Reason.SIGN_IN) {
            val shape = MaterialTheme.shapes.small
            // Keyed on onAccount so that a new callback gets a fresh click lambda.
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
                // Without unlockedBy, the label points to the plans in general.
                val label = shown.unlockedBy?.let { "See ${it.title}" } ?: "See plans"
                Text(label)
            }
        }
}

@Composable
private fun ColumnScope.dialogMessage(shown: Entitlements.Prompt) {
    Text(
        text = shown.message,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

private fun planState(state: androidx.compose.runtime.State<PlanRepository.State>) = state.value
private fun weekState(state: androidx.compose.runtime.State<UsageMeter.Week>) = state.value
private fun noticeText(notice: MutableState<String?>) = notice.value
private fun setNotice(notice: MutableState<String?>, s: String?) { notice.value = s }

/** Opens [url] in the browser off the main thread and reports the outcome in [notice]. */
private fun openUrl(
    scope: kotlinx.coroutines.CoroutineScope,
    notice: MutableState<String?>,
    url: String?,
    after: String?,
) {
    // buyPlan passes checkoutUrl's result straight in, so a null url is reported as not being
    // signed in.
    if (url == null) {
        setNotice(notice, "Sign in first: a plan belongs to your account.")
        return
    }
    scope.launch {
        // The browser is opened on Dispatchers.IO, and the notice is then set back in the scope's
        // own context.
        val opened = withContext(Dispatchers.IO) { openInBrowser(url) }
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
    scope.launch {
        val url = app.plans.checkoutUrl(plan)
        openUrl(
            scope,
            notice,
            url,
            "Finish paying in your browser. Tordetia switches to ${plan.title} by itself a few seconds after you pay.",
        )
        // Watching starts only when a checkout page exists, and it gets app.applicationScope
        // rather than the screen's scope. It starts as soon as openUrl has launched its coroutine,
        // not after the browser has actually opened.
        if (url != null) {
            app.plans.watchForChange(app.applicationScope)
        }
    }
}

private fun getConfirming(confirming: MutableState<Plan?>) = confirming.value
private fun setConfirming(confirming: MutableState<Plan?>, plan: Plan?) { confirming.value = plan }
private fun getAgreed(agreed: MutableState<Boolean>) = agreed.value
private fun setAgreed(agreed: MutableState<Boolean>, isAgreed: Boolean) { agreed.value = isAgreed }

private fun confirmPurchase(
    plan: Plan,
    confirming: MutableState<Plan?>,
    scope: kotlinx.coroutines.CoroutineScope,
    app: TordetiaApp,
    notice: MutableState<String?>,
) = setConfirming(confirming, null).also { buyPlan(scope, app, notice, plan) }
