package com.tordetia.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tordetia.app.data.billing.Plan
import com.tordetia.app.data.billing.PlanRepository
import com.tordetia.app.ui.theme.Spacing

/**
 * Needs a BoxWithConstraints caller because the column count reads maxWidth from that scope.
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
        // Rows keep Plan.entries order; with three plans and two columns this gives [first,
        // second], then [third].
        Plan.entries.chunked(columns).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // Equal 1f weights split each row's width evenly among its cards.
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
                    // At most one slot is ever empty with two columns, so a single weight-1f
                    // spacer fills it.
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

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
