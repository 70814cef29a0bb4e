package com.tordetia.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.tordetia.app.TordetiaApp
import com.tordetia.app.data.billing.Meter
import com.tordetia.app.data.billing.Plan
import com.tordetia.app.data.billing.PlanLimits
import com.tordetia.app.data.billing.UsageMeter
import com.tordetia.app.data.billing.limitFor
import com.tordetia.app.ui.theme.Spacing
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Fixed to the UK locale so weekday and month names stay English whatever the device language.
 */
private val WEEKDAY = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.UK)

@Composable
private fun ColumnScope.allowanceRows(
    week: UsageMeter.Week?,
    limits: PlanLimits,
    app: TordetiaApp,
) {
    // Without a usage week, each count shows zero used.
    Allowance("AI actions", week?.aiActions ?: 0, limits.limitFor(Meter.AI_ACTIONS))
    Spacer(Modifier.height(Spacing.sm))
    Allowance("Materials added", week?.uploads ?: 0, limits.limitFor(Meter.UPLOADS))
    // The flashcard row, and its spacer, appear only when the plan sets a weekly flashcard limit.
    limits.flashcardsPerWeek?.let {
        Spacer(Modifier.height(Spacing.sm))
        Allowance("Flashcards made", week?.flashcards ?: 0, it)
    }
    Spacer(Modifier.height(Spacing.sm))
    // The reset day is the start of the week after the one containing today, not seven days from
    // today.
    Text(
        "One AI action is one press: Expand, a chat message, Make flashcards, Key points, marking an " +
            "answer. Auto-elevate never counts. Allowances come back on " +
            UsageMeter.weekStart(app.usage.today()).plusWeeks(1).format(WEEKDAY) + ".",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

// Marks the given plan as the one awaiting confirmation.
private fun confirmPlan(plan: Plan, confirming: MutableState<Plan?>) {
    confirming.value = plan
}
