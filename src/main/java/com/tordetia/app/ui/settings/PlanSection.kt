package com.tordetia.app.ui.settings

import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.tordetia.app.data.billing.Entitlements
import com.tordetia.app.ui.common.TordetiaDialog
import com.tordetia.app.ui.navigation.appContainer
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private val DAY = DateTimeFormatter.ofPattern("d MMMM", Locale.UK)
private val WEEKDAY = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.UK)

/** Opens settings with the plan section in view. Marks the plan request as pending first. */
fun NavHostController.openPlanSettings() {
    // The flag is set before navigating, so it is already true when the settings destination
    // opens.
    PlanRequest.pending = true
    navigate("settings") {
        // Any existing settings entry and everything above it is popped, leaving a single settings
        // screen on the back stack.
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
    val promptState = remember { mutableStateOf<Entitlements.Prompt?>(null) }
    LaunchedEffect(app) {
        // Each emission replaces the current prompt, so a newer prompt overwrites one still on
        // screen.
        app.entitlements.prompts.collect { next -> promptState.value = next }
    }
    val prompt = promptState.value ?: return

    TordetiaDialog(
        onDismiss = remember { { promptState.value = null } },
        title = prompt.title,
        onConfirm = remember(onSeePlans) {
            {
                // Cleared before the callback so the dialog closes even if onSeePlans navigates
                // away.
                promptState.value = null
                onSeePlans()
            }
        },
        buttons = {
            TextButton(onClick = { promptState.value = null }) { Text("Not now") }
            Button(onClick = {
                promptState.value = null
                onSeePlans()
            }) { Text(prompt.actionLabel) }
        },
        content = { Text(prompt.message, style = MaterialTheme.typography.bodyMedium) },
    )
}

/**
 * Epoch milliseconds are shown in the device's zone with UK month names.
 */
private fun day(at: Long): String =
    Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()).format(DAY)
